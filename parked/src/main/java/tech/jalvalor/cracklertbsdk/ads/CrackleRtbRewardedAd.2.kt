package tech.jalvalor.cracklertbsdk.ads

// The companion of CrackleRtbRewardedAd (src/main/java/.../ads/CrackleRtbRewardedAd.kt) as the first commit wrote it.

    companion object {

        /**
         * Turns VAST tracker states into listener calls and state flags. Only DISMISS, SKIPPED and
         * a display failure delete cached files and clear ready.
         */
        internal class RtbRewardedVastListener(
            private val rtbRewardedAd: CrackleRtbRewardedAd
        ) : VastInterstitialListener {

            override fun onAdDisplaySucceeded(trackerState: ShowFullScreenVideo.TrackerState) {
                when (trackerState) {
                    ShowFullScreenVideo.TrackerState.IMPRESSION -> {
                        rtbRewardedAd.listener?.onAdDisplaySucceeded()
                    }

                    ShowFullScreenVideo.TrackerState.CLICK -> {
                        rtbRewardedAd.isClicked.set(true)
                        rtbRewardedAd.listener?.onAdClicked()
                    }

                    ShowFullScreenVideo.TrackerState.COMPLETE -> {
                        // Completion only records a flag. The reward itself is granted on DISMISS
                        // or on SKIPPED.
                        rtbRewardedAd.completed.set(true)
                    }

                    // Dismissing a video always grants the reward and removes any cached files. It
                    // also clears ready and the load time, so this instance needs a new load.
                    ShowFullScreenVideo.TrackerState.DISMISS -> {
                        rtbRewardedAd.isDestroyed.set(true)
                        // The listener hears onAdDismissed before onAdRewarded. isRewarded is
                        // still false while onAdRewarded runs.
                        rtbRewardedAd.listener?.onAdDismissed()
                        rtbRewardedAd.listener?.onAdRewarded()
                        rtbRewardedAd.isRewarded.set(true)
                        if(rtbRewardedAd.localVideoUrl != ""){
                            rtbRewardedAd.deleteCachedFile("video")
                        }

                        if(rtbRewardedAd.localIconUrl != ""){
                            rtbRewardedAd.deleteCachedFile("icon")
                        }
                        rtbRewardedAd.isShowing.set(false)
                        rtbRewardedAd.ready.set(false)
                        rtbRewardedAd.loadTimeSeconds = 0L

                    }
                    // A skip grants the reward only when the local cached video was the one being
                    // played. The cached files are still removed either way.
                    ShowFullScreenVideo.TrackerState.SKIPPED -> {
                        if(rtbRewardedAd.localVideoPlayed.get()) {
                            rtbRewardedAd.listener?.onAdRewarded()
                            rtbRewardedAd.isRewarded.set(true)

                        }
                        rtbRewardedAd.isSkipped.set(true)
                        rtbRewardedAd.isDestroyed.set(true)
                        if(rtbRewardedAd.localVideoUrl != ""){
                            rtbRewardedAd.deleteCachedFile("video")
                        }

                        if(rtbRewardedAd.localIconUrl != ""){
                            rtbRewardedAd.deleteCachedFile("icon")
                        }


                        // Unlike DISMISS, a skip leaves loadTimeSeconds unchanged.
                        rtbRewardedAd.isShowing.set(false)
                        rtbRewardedAd.ready.set(false)
                    }
                }
            }

            /**
             * A display failure removes cached files and clears ready before the listener is told.
             */
            override fun onAdDisplayFailed(errorMessage: String) {
                rtbRewardedAd.isDestroyed.set(true)
                if (rtbRewardedAd.localVideoUrl != "") {
                    rtbRewardedAd.deleteCachedFile("video")
                }
                if(rtbRewardedAd.localIconUrl != ""){
                    rtbRewardedAd.deleteCachedFile("icon")
                }


                rtbRewardedAd.isShowing.set(false)
                rtbRewardedAd.ready.set(false)
                rtbRewardedAd.listener?.onAdFailedToDisplay(errorMessage)
            }

            override fun onAdCompleted() {
            }

            override fun onAdStarted() {
            }

            /**
             * This path reports the click without setting isClicked, unlike the CLICK tracker
             * state.
             */
            override fun onAdClicked() {
                rtbRewardedAd.listener?.onAdClicked()
            }

            override fun onAdPaused() {
            }
        }

        /**
         * Handles events from the static full-screen renderer. Unlike the VAST listener, none of
         * its events delete cached files.
         */
        internal class RewardedAdEventListener(
            private val rtbRewardedAd: CrackleRtbRewardedAd
        ) : FullscreenAdEventListener {

            override fun onFullScreenAdSkipped() {
            }

            /**
             * For static ads the reward comes only from the renderer's own rewarded event, not
             * from closing the ad.
             */
            override fun onFullScreenAdRewarded() {
                // The listener is told before isRewarded is set, so it reads the old value during
                // the callback.
                rtbRewardedAd.listener?.onAdRewarded()
                rtbRewardedAd.isRewarded.set(true)
            }

            override fun onFullScreenAdShown() {
                rtbRewardedAd.listener?.onAdDisplaySucceeded()
            }

            override fun onFullScreenAdCompleted() {
            }

            override fun onFullScreenAdClicked() {
                rtbRewardedAd.listener?.onAdClicked()
                rtbRewardedAd.isClicked.set(true)
            }

            /**
             * Closing a static ad clears ready and showing, so the same instance cannot be shown
             * again without loading.
             */
            override fun onFullScreenAdClosed() {
                rtbRewardedAd.isDestroyed.set(true)
                rtbRewardedAd.isShowing.set(false)
                rtbRewardedAd.ready.set(false)
                rtbRewardedAd.listener?.onAdDismissed()
            }

            override fun onFullScreenAdFailedToShow(description: String) {
                // Unlike onAdDisplayFailed in the VAST listener, this leaves isDestroyed unset and
                // deletes no files.
                rtbRewardedAd.ready.set(false)
                rtbRewardedAd.isShowing.set(false)
                rtbRewardedAd.listener?.onAdFailedToDisplay(description)
            }

            override fun onFullScreenAdOpened() {
            }

        }


    }
