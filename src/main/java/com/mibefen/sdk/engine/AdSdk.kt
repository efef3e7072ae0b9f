package com.mibefen.sdk.engine

/**
 * The mediations and ad networks the SDK knows, each with the id that its config lists networks by and the name a
 * mediation reports its network under.
 */
enum class AdSdk(val id: Int, private val displayName: String) {
    /**
     * Every lookup falls back to NONE, so an unknown name or id looks the same as NONE.
     */
    NONE(0, "None"),
    ADCOLONY(1, "AdColony"),
    ADMOB(2, "Google AdMob"),
    ADMOST(3, "AdMost"),
    AMAZON(4, "Amazon"),
    APPLOVIN(5, "AppLovin"),
    BID_MACHINE(6, "BidMachine"),
    BIGO_ADS(7, "BIGO Ads"),
    CHARTBOOST(8, "Chartboost"),
    FACEBOOK(9, "Facebook"),
    FYBER(10, "Fyber"),
    GAM(11, "Google Ad Manager"),
    GRAVITE(12, "Gravite"),
    INMOBI(13, "InMobi"),
    IRONSOURCE(14, "ironSource"),
    LEVELPLAY(15, "LevelPlay"),
    MAX(16, "MAX"),
    MESON(17, "Meson"),
    MINTEGRAL(18, "Mintegral"),
    MOLOCO(19, "Moloco"),
    MYTARGET(20, "myTarget"),
    NIMBUS(21, "Nimbus"),
    OPEN_WRAP_DFP(22, "OpenWrap"),
    PANGLE(23, "Pangle"),
    PREBID(24, "Prebid"),
    UNITY(25, "Unity Ads"),
    VIBER_EXCHANGE(26, "Viber Exchange"),
    VUNGLE(27, "Vungle"),
    YANDEX(28, "Yandex");

    fun getDisplayName(): String = displayName

    /**
     * Uses the enum name, not the display name: BID_MACHINE gives "bid_machine".
     */
    fun getLowerCaseName(): String = name.lowercase()

    companion object {
        /** By display name or enum name, ignoring case; NONE for any other. */
        @JvmStatic
        fun valueFrom(name: String?): AdSdk =
            entries.firstOrNull { it.displayName.equals(name, true) || it.name.equals(name, true) } ?: NONE

        // An unknown id gives NONE, and the IntArray overload drops NONE. For example, [2, 99, 0]
        // gives [ADMOB], and id 0 is dropped as well.
        @JvmStatic
        fun valueFrom(id: Int): AdSdk = entries.firstOrNull { it.id == id } ?: NONE

        /** The networks of the known ids; unknown ids are left out. */
        @JvmStatic
        fun valueFrom(ids: IntArray): List<AdSdk> = ids.map { valueFrom(it) }.filter { it != NONE }
    }
}
