// Stand-in for the Umeng analytics agent (a remote usage-statistics service that cannot be had
// here): it writes each event and session change to the log and sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume: " + (context == null ? null : context.getClass().getName()));
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause: " + (context == null ? null : context.getClass().getName()));
    }
}
