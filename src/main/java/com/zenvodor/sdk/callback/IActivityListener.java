/*
 * Forwards an Activity's lifecycle, new-intent, activity-result, saved-state and permission events
 * to a listener. Only onCreate and onStart pass the Activity itself. Three default methods let an
 * implementer skip permission results and the core back-key handling.
 */
package com.zenvodor.sdk.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Activity生命周期监听
 */
public interface IActivityListener {

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart(Activity activity);

    /**
     * From here on no Activity is passed, so an implementation that needs it must keep the
     * reference it received in onCreate or onStart.
     */
    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    /**
     * 权限请求的回调。默认空实现，无需关心权限的实现类无需重写。
     */
    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 默认空实现
    }

    /**
     * 是否使用核心层统一处理系统返回键。
     * 默认 false。
     */
    default boolean useCoreSystemBack() {
        return false;
    }

    /**
     * 系统返回键事件回调。
     * 默认直接返回 false（未处理）。
     *
     * @param activity 当前 Activity
     * @return true 表示已处理
     */
    default boolean onSystemBack(Activity activity) {
        return false;
    }
}
