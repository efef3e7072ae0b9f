// Stand-in for the IAB Open Measurement SDK (can't be had here): the values of its media InteractionType.
package com.iab.omid.library.crackletech.adsession.media;

public enum InteractionType {
    CLICK, INVITATION_ACCEPTED
}
