package com.welvolia.inhouseads;

/**
 * Body of the addInstalled post: who installed which app, on which OS.
 */
class DataInstalled
{
    public String adsID = "";
    public String bundleID = "";
    /**
     * The field names, OS included, form the posted body, so keep their spelling.
     */
    public String OS = "";

    public DataInstalled() {
    }
}
