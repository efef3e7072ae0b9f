// Stand-in for the IAB Open Measurement SDK (can't be had here): the values of its Owner.
package com.iab.omid.library.crackletech.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}
