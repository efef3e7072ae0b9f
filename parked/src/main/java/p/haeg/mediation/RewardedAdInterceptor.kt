/*
 * Builds and delivers a MAX reward for a rewarded ad. createReward runs two reflective searches.
 * The first looks for a MediationAdapterBase inside the ad using the info's major value, and the
 * second looks for a MaxReward inside that adapter using the minor value. The listener and the ad
 * come from references held in the params.
 */
package p.haeg.mediation

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.adapters.MediationAdapterBase

class RewardedAdInterceptor(
    mediationRewardInterceptorParams: RewardInterceptorParams<MaxRewardedAdListener>
) : RewardInterceptorBase<MaxRewardedAdListener, MaxReward>(mediationRewardInterceptorParams) {

    override fun createReward(ad: Any): MaxReward? {
        val mediationAdapterBase = ObjectFinder.newInstance(
            AdObjectType.UNCACHEABLE,
            MediationAdapterBase::class.java, ad,
            rewardInterceptorParams.info().major()
        )
        return ObjectFinder.newInstance(
            AdObjectType.UNCACHEABLE,
            MaxReward::class.java, mediationAdapterBase,
            rewardInterceptorParams.info().minor()
        )
    }

    /**
     * Ignores its argument. A cleared or absent listener reference yields null.
     */
    override fun getRewardListener(ad: Any): MaxRewardedAdListener? =
        rewardInterceptorParams.listenerReference()?.get() as MaxRewardedAdListener?

    override fun notifyUserRewarded(rewardListener: MaxRewardedAdListener?, rewardItem: MaxReward?) {
        // Nothing is delivered unless the reward exists and the referenced ad is still a MaxAd.
        rewardItem ?: return
        val ad = rewardInterceptorParams.adReference().get() as? MaxAd ?: return
        rewardListener?.onUserRewarded(ad, rewardItem)
    }

    companion object Factory {
        /**
         * Returns an interceptor only when all three AppLovin classes are available. Otherwise it
         * returns null.
         */
        fun createIfSupported(
            mediationRewardInterceptorParams: RewardInterceptorParams<MaxRewardedAdListener>
        ): RewardedAdInterceptor? {
            return if (ClassAvailability.isAvailable("com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener") &&
                ClassAvailability.isAvailable("com.applovin.mediation.MaxReward") &&
                ClassAvailability.isAvailable("com.applovin.mediation.adapters.MediationAdapterBase")
            ) RewardedAdInterceptor(mediationRewardInterceptorParams) else null
        }
    }
}
