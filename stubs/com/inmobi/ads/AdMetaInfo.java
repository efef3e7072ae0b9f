// Stand-in for the InMobi SDK (an ad service that can't be had): called members only.
package com.inmobi.ads;

import org.json.JSONObject;

/** What the SDK tells of a loaded ad: its creative, and the bid that won it. */
public class AdMetaInfo {
  private final String creativeID;
  private final JSONObject bidInfo;
  private final double bid;
  private final String bidKeyword;

  public AdMetaInfo(String creativeID, JSONObject bidInfo, double bid, String bidKeyword) {
    this.creativeID = creativeID;
    this.bidInfo = bidInfo;
    this.bid = bid;
    this.bidKeyword = bidKeyword;
  }

  public String getCreativeID() {
    return creativeID;
  }

  public JSONObject getBidInfo() {
    return bidInfo;
  }

  public double getBid() {
    return bid;
  }

  public String getBidKeyword() {
    return bidKeyword;
  }
}
