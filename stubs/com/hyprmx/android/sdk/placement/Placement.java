// Stand-in for the HyprMX SDK (an ad service that can't be had): called members only.
package com.hyprmx.android.sdk.placement;

/** A placement of the app, whose ads HyprMX loads and shows. */
public interface Placement {
}
