/*
 * Describes an analytics event as a name with an optional string map and an optional string-list
 * map payload, and groups factories for initialization and claim-reward events under companion
 * objects. Attempt factories record the count as a decimal string, and failure factories copy the
 * error's beautified type and message into reason and detailed_reason.
 */
package io.tormera.sdk

data class AnalyticEventMeta(
    val name: String,
    val payload: HashMap<String, String> = HashMap(),
    val stringListPayload: HashMap<String, List<String>> = HashMap()
) {
    class InitializeEvents {
        companion object InitializeEventsHolder {
            /**
             * Shared instances are reused for every success or skip event rather than built per
             * call.
             */
            var initializeSuccess = AnalyticEventMeta("initialize_success")
            var initializeSkipped = AnalyticEventMeta("initialize_skipped")

            fun initializeAttempt(count: Int) = AnalyticEventMeta("initialize_attempt", hashMapOf("count" to count.toString()))

            fun initializeFailed(error: InitError) = AnalyticEventMeta(
                "initialize_failed",
                hashMapOf("reason" to error.type.nameBeautified, "detailed_reason" to error.message)
            )
        }
    }

    class ClaimRewardEvents {
        companion object ClaimRewardFactory {
            var crSuccess = AnalyticEventMeta("cr_success")

            fun claimRewardAttempt(count: Int) = AnalyticEventMeta("cr_attempt", hashMapOf("count" to count.toString()))

            fun claimRewardFailed(error: ClaimRewardError): AnalyticEventMeta {
                val payload = hashMapOf(
                    "reason" to error.type.nameBeautified,
                    "detailed_reason" to error.message
                )
                return AnalyticEventMeta("cr_failed", payload)
            }

            /**
             * An empty id list yields a cr_click event with no payload entries at all, rather than
             * an empty event_object_ids list.
             */
            fun claimRewardClick(combinedAdIds: List<String>): AnalyticEventMeta {
                if(combinedAdIds.isNotEmpty()) {
                    val payload = hashMapOf("event_object_ids" to combinedAdIds)
                    return AnalyticEventMeta("cr_click", stringListPayload = payload)
                }
                return AnalyticEventMeta("cr_click")
            }

            fun claimRewardClosed(reason: String): AnalyticEventMeta {
                return AnalyticEventMeta("cr_closed", hashMapOf("reason" to reason))
            }
        }
    }
}
