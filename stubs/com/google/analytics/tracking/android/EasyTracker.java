// Stand-in for Google Analytics (not the real service): it only writes what it is given to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) { return INSTANCE; }

    public void activityStart(Activity activity) { Log.d("EasyTracker", "start " + activity.getClass().getSimpleName()); }

    public void activityStop(Activity activity) { Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName()); }

    public void send(Map<String, String> params) { Log.d("EasyTracker", "send " + params); }
}
