package p.haeg.mediation

/**
 * Interface for applying the enricher to the request data
 */
internal fun interface DataEnricher {
    /**
     * Enriches the request data and reports through the callback rather than a return value.
     */
    fun enrich(params: AdRequestData, dataEnricherCallback: DataEnricherCallback)
}
