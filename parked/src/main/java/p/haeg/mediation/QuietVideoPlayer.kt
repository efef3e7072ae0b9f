/*
 * Mutes an ad's own player. Given a non-null source, it finds by reflection an object with a
 * setIsQuiet method and calls it with true. It does nothing when the feature flag is off.
 */
package p.haeg.mediation

class QuietVideoPlayer(playerParams: PlayerParams) :
    BasePlayer(playerParams), PlayerInterface {

    init {
        initialize()
    }

    override fun release() {
        releasePlayer()
    }

    override fun setAudioDataSource(any: Any?, callback: PlayerCallback) {
        if (!PlayerFeatureFlags.isEnabled()) {
            return
        }
        if (any != null) {
            val player = ReflectionHelper.findObjectWithMethod("setIsQuiet", any, 4)
            if (player != null) {
                try {
                    player.javaClass.methods.filter { it.name == "setIsQuiet" }.getOrNull(0)?.invoke(player, true)
                } catch (e: Exception) {
                    // Muting the player is best effort.
                }
            }
        }
    }
}
