package com.welvolia.inhouseads;

/**
 * What was shown: "image" or "video".
 */
class CBInteractDetail
{
    /**
     * adsType is stored as given; "image" and "video" are the values it is meant for.
     */
    public String adsType = "";

    public CBInteractDetail(String adsType) {
        this.adsType = adsType;
    }
}
