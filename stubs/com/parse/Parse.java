// Stand-in for the Parse push service (not the real service): there is no push here.
package com.parse;

import android.content.Context;

public class Parse {
    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
