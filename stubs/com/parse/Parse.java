// Stand-in for the Parse push service (not the real service): remembers the keys it is given.
package com.parse;

import android.content.Context;

public class Parse {
    static String applicationId;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
    }
}
