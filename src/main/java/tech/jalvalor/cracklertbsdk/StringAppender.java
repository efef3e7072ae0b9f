/*
 * Appends a value and one suffix char to the caller's builder and returns the builder's whole
 * contents.
 */
package tech.jalvalor.cracklertbsdk;

public abstract class StringAppender {

    public static String appendAndBuild(StringBuilder builder, String value, char suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
