/*
 * Logs SDK messages to logcat under one tag. When a TextView and a StringBuilder have been
 * registered, it also mirrors each message to that view with a timestamp, newest first. Nothing
 * happens at all while showLog is false.
 */
package com.mirotro.sdk.android;

import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MirotroLog {

    private static final String TAG = "[mirotro]";
    private static final String SEPARATOR = "------------------------------";
    /**
     * Both are set by setTextViewAndBuilder. The builder is the caller's own object, so the caller
     * sees every entry added to it.
     */
    private static TextView mTextView;
    private static StringBuilder mLogBuilder;

    public static boolean showLog = false;

    // region 与输出框有关的设置函数
    public static void setTextViewAndBuilder(TextView textView, StringBuilder stringBuilder){
        mTextView = textView;
        mLogBuilder = stringBuilder;
    }

    public static void logD(String message, String mark){
        if(!showLog){
            return;
        }
        // mark is a prefix. With mark "[pay]" and message "ok", logcat gets "[pay]ok" and the view
        // shows "[mirotro][pay]ok".
        if (mark != null){
            message = mark + message;
        }
        Log.d(TAG, message);
        updateLogger(TAG + message);
    }

    public static void logD(String message){
        logD(message, null);
    }

    public static void logE(String message, String mark){
        if(!showLog){
            return;
        }
        if (mark != null){
            message = mark + message;
        }
        Log.e(TAG, message);
        updateLogger(TAG + message);
    }

    public static void logE(String message){
        logE(message, null);
    }

    public static void logSeparator(){
        logD(SEPARATOR, null);
    }

    /**
     * Skipped silently if the view, the builder or the MirotroLogic context is null. Each entry is
     * stamped with the time it reaches the UI thread, not the time it was logged.
     */
    public static void updateLogger(String message){
        if(!showLog){
            return;
        }
        if(mTextView == null || mLogBuilder == null || MirotroLogic.getInstance().getContext() == null){
            return;
        }
        MirotroLogic.getInstance().getContext().runOnUiThread(() -> {
            Date date = new Date();
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String entry = SEPARATOR + "\n[" + dateFormat.format(date) + "]: " + message + "\n" + SEPARATOR;
            // The spacer is inserted first and the entry goes before it, so the newest entry sits
            // on top with a blank line between it and the previous one.
            if (mLogBuilder.length() > 0) {
                mLogBuilder.insert(0, "\n\n");
            }
            mLogBuilder.insert(0, entry);
            mTextView.setText(mLogBuilder);
        });

    }
    // endregion

}
