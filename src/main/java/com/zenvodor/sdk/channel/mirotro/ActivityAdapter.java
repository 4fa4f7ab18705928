package com.zenvodor.sdk.channel.mirotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.zenvodor.sdk.callback.IActivityListener;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;

/**
 * Bridges host activity lifecycle into the channel SDK. Only onCreate and onStart forward to
 * MirotroUser; every other callback here only logs.
 */
public class ActivityAdapter implements IActivityListener {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Stored before MirotroUser.onCreate so that ChannelConfig and the delayed MirotroUser.Init
        // in UserAdapter see this activity instead of null.
        ProxyInstance.getInstance().setContext(activity);
        ChannelLog.d("Activity onCreate!");
        MirotroUser.onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        ChannelLog.d("Activity onStart!");
        MirotroUser.onStart(activity);
    }

    @Override
    public void onResume() {
        ChannelLog.d("Activity onResume!");
    }

    @Override
    public void onPause() {
        ChannelLog.d("Activity onPause!");
    }

    @Override
    public void onStop() {
        ChannelLog.d("Activity onStop!");
    }

    @Override
    public void onDestroy() {
        ChannelLog.d("Activity onDestroy!");
    }

    @Override
    public void onRestart() {
        ChannelLog.d("Activity onRestart!");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        ChannelLog.d("Activity onSaveInstanceState!");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ChannelLog.d("Activity onRestoreInstanceState!");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ChannelLog.d("Activity onActivityResult!");
    }

    @Override
    public void onNewIntent(Intent intent) {
        ChannelLog.d("Activity onNewIntent!");
    }
}
