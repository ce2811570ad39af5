// Stand-in for the Facebook SDK (not the real sign-in service). The signed-in account is named by
// system properties: facebook.id, facebook.first_name, facebook.last_name, facebook.email;
// facebook.cancel=true makes the sign-in dialog cancel. With no account named, sign-in fails.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) { this.appId = appId; }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String token) { accessToken = token; }
    public long getAccessExpires() { return accessExpires; }
    public void setAccessExpires(long time) { accessExpires = time; }

    /** The sign-in dialog answers on the main thread, as the real dialog does. */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        final String id = System.getProperty("facebook.id");
        final boolean cancelar = Boolean.getBoolean("facebook.cancel");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (cancelar) {
                    listener.onCancel();
                } else if (id == null) {
                    listener.onError(new DialogError("No Facebook account signed in"));
                } else {
                    accessToken = appId + "|" + id;
                    accessExpires = System.currentTimeMillis() + 3600 * 1000L;
                    Bundle values = new Bundle();
                    values.putString("access_token", accessToken);
                    listener.onComplete(values);
                }
            }
        });
    }

    /**
     * An empty body here; in the Facebook Android SDK this call completes the single sign-on that
     * authorize started, using the returned activity result.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Answers the profile of the signed-in account for "me", or Facebook's error form. */
    public String request(String graphPath) throws IOException {
        try {
            JSONObject json = new JSONObject();
            String id = System.getProperty("facebook.id");
            if (!isSessionValid() || id == null || !accessToken.equals(appId + "|" + id)) {
                json.put("error", new JSONObject().put("message", "Invalid session"));
            } else if (!"me".equals(graphPath)) {
                json.put("error", new JSONObject().put("message", "Unknown path " + graphPath));
            } else {
                json.put("id", id);
                json.put("first_name", System.getProperty("facebook.first_name", ""));
                json.put("last_name", System.getProperty("facebook.last_name", ""));
                if (System.getProperty("facebook.email") != null) {
                    json.put("email", System.getProperty("facebook.email"));
                }
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
