/*
 * Keeps a process-wide, thread-safe registry of ad communications keyed by id, so an ad activity
 * can find its communication from the id in its launching intent. An entry must be added before
 * resolve runs and stays until removeCommunication is called.
 */
package io.tormera.sdk

import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

internal class AdCommunications {

    companion object {

        val resolver = CommunicationResolver()

        val logger = TagLogger(AdCommunications::class.java.simpleName)

        val communications: ConcurrentHashMap<String, AdCommunication> = ConcurrentHashMap()

        fun addCommunication(communication: AdCommunication) {
            communications[communication.id] = communication
        }

        fun resolve(intent: Intent): AdCommunication = resolver.resolve(intent)

        fun removeCommunication(id: String) {
            communications.remove(id)
        }
    }

    class CommunicationResolver {

        fun resolve(intent: Intent): AdCommunication {
            // Throws IllegalStateException if the intent lacks the id extra, or if the id was
            // never added or has already been removed.
            val id = checkNotNull(intent.getStringExtra("AD_ACTIVITY_ID_INTENT_KEY")) { "Ad activity communication id null" }
            logger.i("resolve:: id =$id")
            return checkNotNull(communications[id]) { "Communication for ad null" }

        }
    }
}
