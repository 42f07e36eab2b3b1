package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for the Unity engine's activity (the engine is a host that is not rebuilt here):
 * it only makes itself the current activity, as Unity does, so that calls from scripts reach it.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also builds and shows its player view; this stub builds none.
        UnityPlayer.currentActivity = this;
    }
}
