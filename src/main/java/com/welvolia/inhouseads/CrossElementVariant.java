/*
 * Holds one variant of a cross element as InHouseCrossData fills it from JSON, keeping these
 * defaults for any key the JSON omits.
 */
package com.welvolia.inhouseads;

class CrossElementVariant
{
    public String app_link ="";
    public String image_link = "";
    public String video_link = "";
    public String icon_link = "";
    public String market_link = "";
    public boolean loop_video = true;
    public int vleft = 0,vtop = 0,vright = 0,vbottom = 0;

    public String close_location;
    public int roll_out = 100;

    public String loading_type = "cached";
    public CrossElementVariant() {
    }
}
