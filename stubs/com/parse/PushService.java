// Stand-in for the Parse push service (not the real service): there is no push to open an activity.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }
}
