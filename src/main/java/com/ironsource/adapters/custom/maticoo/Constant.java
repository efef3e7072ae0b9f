/*
 * Keys read from ironSource ad data and written into local extras, plus the "ironsource" source
 * tag attached to reported events.
 */
package com.ironsource.adapters.custom.maticoo;

public class Constant {
    static final String ADAPTER_PLAT = "ironsource";
    public static final String APP_KEY = "app_key";
    public static final String PLACEMENT_ID = "placement_id";
    public static final String PARAMS_CAN_CLOSE_AD = "can_close_ad";
    public static final String KEY_IS_MUTED = "is_muted";
    //ad mediation config
    public static final String KEY_AD_MEDIATION = "source";
}
