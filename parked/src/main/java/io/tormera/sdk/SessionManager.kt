/*
 * Loads any stored session once at construction, then splits each session set into two holders:
 * its metadata and its credentials token.
 */
package io.tormera.sdk

class SessionManager(
    storage: SessionStorage,
) : SessionObserver {

    val sessionHolder = SessionHolder()
    val tokenHolder = TokenHolder()

    init {
        setSession(storage.load()?.session)
    }

    override fun setSession(session: SessionState?) {
        sessionHolder.ref.set(session?.meta)
        tokenHolder.ref.set(session?.credentials?.token)
    }
}
