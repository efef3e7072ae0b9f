package tech.jalvalor.core_sdk.core

/**
 * Each subtype carries a display label; data classes differ by their fields, while objects are
 * single shared instances.
 */
sealed class AdFormat(val label: String) {
	// The names callers read the label under: the key of config and floor-price lookups.
	val a: String get() = label
	/**
	 * Every alias returns the label, so formats with one label share config and floor-price keys.
	 */
	val formatName: String get() = label
	val value: String get() = label
	val key: String get() = label
	val cooldownKey: String get() = label

	/**
	 * Two B with different p are unequal, yet give the same label and so the same lookup key.
	 */
	data class B(val p: String = "") : AdFormat("Banner")
	data class LB(val p: String = "") : AdFormat("Large Banner")
	object RB : AdFormat("Rectangle Banner")
	object LeB : AdFormat("Leaderboard Banner")
	/**
	 * The w and t fields are read again as width and as type/sizeTag, which are the same value.
	 */
	data class AB(val w: Int, val t: String, val p: String = "") :
		AdFormat("Adaptive Banner") {
		val width get() = w
		val type get() = t
		val sizeTag get() = t
	}

	data class CB(val w: Int, val h: Int) : AdFormat("Custom Banner") {
		val width get() = w
		val height get() = h
	}


	object I : AdFormat("Interstitial")
	object R : AdFormat("Rewarded")
	object RI : AdFormat("Rewarded Interstitial")
	object AO : AdFormat("App Open")

	object N : AdFormat("Native")
	object FSN : AdFormat("Full Screen Native")

	data class U(val p: String = "") : AdFormat("Unified")
	data class LU(val p: String = "") : AdFormat("Large Unified")
	object RU : AdFormat("Rectangle Unified")
	object LeU : AdFormat("Leaderboard Unified")
	data class AU(val w: Int, val t: String, val p: String = "") :
		AdFormat("Adaptive Unified") {
		val width get() = w
		val type get() = t
		val sizeTag get() = t
	}

	data class CU(val w: Int, val h: Int) : AdFormat("Custom Unified") {
		val width get() = w
		val height get() = h
	}
}
