package com.welvolia.inhouseads;

/**
 * One end of an interaction: an app's bundle id and its details.
 */
class DataInterractElement
{
    public String bundleID = "";
    /**
     * info may be null; bundleID defaults to the empty string.
     */
    public DataInterractElementInfo info;

    public DataInterractElement(String bundleID, DataInterractElementInfo info) {
        this.bundleID = bundleID;
        this.info = info;
    }
}
