// Stand-in for the Facebook SDK (not the real sign-in service): reads an answer of Facebook.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        // Only an "error" object raises here; the SDK also handles error_code with error_msg and
        // bare true or false answers.
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        }
        return json;
    }
}
