package p.haeg.mediation

/** Google Mobile Ads' precision of a paid event: PRECISE is the one exact value. */
internal object RevenuePrecisions {
    /**
     * Compares ignoring case, so "precise" counts too.
     */
    fun isPrecise(precision: String): Boolean = precision.equals("PRECISE", true)
}
