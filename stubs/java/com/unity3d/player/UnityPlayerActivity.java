package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which is not part of this project: a plain
 * activity that the launcher opens as "the game". It holds the cloud platform game token, which a
 * host (the example or a test) may set; none is set by default.
 */
public class UnityPlayerActivity extends Activity {

    private static String cloudPlatformGameToken;

    /** The cloud platform game token, or null when none is set. */
    public static String getCloudPlatformGameToken() {
        return cloudPlatformGameToken;
    }

    public static void setCloudPlatformGameToken(String token) {
        cloudPlatformGameToken = token;
    }
}
