/*
 * Abstract checked exception that extends Throwable directly. Every constructor ends in
 * super(message, cause): the message-only one passes a null cause, and mask is ignored.
 */
package tech.jalvalor.cracklertbsdk.vast4;

public abstract class VastException extends Throwable {
    public VastException(String message, Throwable cause, int mask) {
        this(message, cause);
    }

    public VastException(String message) {
        this(message, null, 0);
    }

    public VastException(String message, Throwable cause) {
        super(message, cause);
    }
}
