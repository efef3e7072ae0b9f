/*
 * Empty abstract base; the Object and int constructors ignore their arguments and end in the
 * no-argument constructor.
 */
package tech.jalvalor.cracklertbsdk.vast4;

public abstract class VastNode {
    public VastNode(Object obj) {
        this();
    }

    public VastNode() {}

    public VastNode(int mask) {
        this(null);
    }
}
