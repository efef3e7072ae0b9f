package com.mibefen.unity.mediation;

import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener;
import com.unity3d.player.UnityPlayer;

/** What the game's scripts set up for the Unity plug-ins: whether they log (a debug run), and who hears the analyses. */
public class AHUnityMediators {
    public static boolean isPublisherRunOnDebug;
    public static AHAnalyzeListener ahAnalyze;

    public static void initialize(boolean publisherRunOnDebug, AHAnalyzeListener analyzeListener) {
        isPublisherRunOnDebug = publisherRunOnDebug;
        ahAnalyze = analyzeListener;
        // The flag and listener are set before MibeFen starts, so they are already in place during
        // initialize.
        MibeFen.initialize(UnityPlayer.currentActivity);
    }
}
