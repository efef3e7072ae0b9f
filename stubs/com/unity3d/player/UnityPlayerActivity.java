// Stand-in for Unity's UnityPlayerActivity (the engine is a host that can't be had): an activity that shows a
// UnityPlayer, which makes it the current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unity's activity also passes pause, resume and destroy on to its player; this stub passes none.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
