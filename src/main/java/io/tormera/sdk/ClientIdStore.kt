/*
 * Loads a persisted client id, or generates a random UUID and stores it first, so later instances
 * read the same id.
 */
package io.tormera.sdk

import java.util.UUID

internal class ClientIdStore(storage: BannerHost) {
    var clientId: String

    init {
        val cookieId = storage.get<CookieId>(StorageKeys.COOKIE_STORAGE_KEY) ?: run {
            val newClientId = UUID.randomUUID().toString()
            val cookie = CookieId(newClientId)
            storage.put(StorageKeys.COOKIE_STORAGE_KEY, cookie)
            cookie
        }
        clientId = cookieId.getId()
    }
}
