package com.mirotro.sdk.android.MirotroPush;

/**
 * Options of {@link MirotroPush#Init}; push needs none yet.
 */
public class MirotroPushConfig {
}
