// Stand-in for the IAB Open Measurement SDK (can't be had here): the values of its media Position.
package com.iab.omid.library.crackletech.adsession.media;

public enum Position {
    PREROLL, MIDROLL, POSTROLL, STANDALONE
}
