package tech.jalvalor.core_sdk.core

/**
 * Each subtype carries a display label; data classes differ by their fields, while objects are
 * single shared instances.
 */
internal sealed class AdFormat2(val label: String) {
	data class B(val p: String = "") : AdFormat2("Banner")
	data class LB(val p: String = "") : AdFormat2("Large Banner")
	object RB : AdFormat2("Rectangle Banner")
	object LeB : AdFormat2("Leaderboard Banner")
	data class AB(val w: Int, val t: String, val p: String = "") :
		AdFormat2("Adaptive Banner")

	data class CB(val w: Int, val h: Int) : AdFormat2("Custom Banner")


	object I : AdFormat2("Interstitial")
	object R : AdFormat2("Rewarded")
	object RI : AdFormat2("Rewarded Interstitial")
	object AO : AdFormat2("App Open")

	object N : AdFormat2("Native")
	object FSN : AdFormat2("Full Screen Native")

	data class U(val p: String = "") : AdFormat2("Unified")
	data class LU(val p: String = "") : AdFormat2("Large Unified")
	object RU : AdFormat2("Rectangle Unified")
	object LeU : AdFormat2("Leaderboard Unified")
	data class AU(val w: Int, val t: String, val p: String = "") :
		AdFormat2("Adaptive Unified")

	data class CU(val w: Int, val h: Int) : AdFormat2("Custom Unified")
}
