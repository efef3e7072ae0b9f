package io.tormera.sdk

/**
 * A shown banner ad: its type, the session id of this showing and the manifest's ad.
 */
internal class Ad(type: AdType, sessionId: String, ad: Advertising) : TormeraAdBase {
    /**
     * id is this showing's session id, not the advertising's id.
     */
    override val adType = type
    override val id = sessionId
    override val advertising = ad
}
