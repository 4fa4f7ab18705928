package com.mirotro.sdk.android.MirotroPush;

/**
 * Static entry of Mirotro push for the host: pushed messages for the game go to the listener.
 */
public class MirotroPush {

    public static void Init(MirotroPushListener listener, MirotroPushConfig config) {
        MirotroPushLogic.Init(listener, config);
    }
}
