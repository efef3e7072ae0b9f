package com.welvolia.inhouseads;

/**
 * Body of the addInteraction post: an impression or click from this app to the promoted one.
 */
class DataInterract
{
    /**
     * interact, from and to stay null until they are set.
     */
    public String adsID = "";
    public CBInteract interact;
    public DataInterractElement from;
    public DataInterractElement to;

    public DataInterract() {
    }
}
