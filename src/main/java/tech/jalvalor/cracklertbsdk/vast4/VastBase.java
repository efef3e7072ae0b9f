/*
 * Empty abstract base; the int constructor ignores mask and delegates to the no-argument
 * constructor.
 */
package tech.jalvalor.cracklertbsdk.vast4;

public abstract class VastBase {
    public VastBase(int mask) {
        this();
    }

    public VastBase() {}
}
