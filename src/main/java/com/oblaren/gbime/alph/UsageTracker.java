package com.oblaren.gbime.alph;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Counts what the user does (features used) by handing each event to the analytics agent.
 * Events before init are dropped.
 */
public class UsageTracker {
    private static Context context;

    public static void init(Context context) {
        UsageTracker.context = context;
    }

    public static void recordEvent(String event) {
        if (context != null) {
            MobclickAgent.onEvent(context, event);
        }
    }
}
