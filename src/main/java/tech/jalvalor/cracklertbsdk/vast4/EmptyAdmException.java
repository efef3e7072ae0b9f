/*
 * Thrown when an adm string is null or blank, always with the same fixed message.
 */
package tech.jalvalor.cracklertbsdk.vast4;

public final class EmptyAdmException extends VastException{
    public EmptyAdmException() {
        super("adm string is null or blank");
    }
}
