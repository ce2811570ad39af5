/*
 * Base activity for signing in through Facebook or Twitter; each path ends by starting
 * LoginSocialNetworkTask with type 2 (Facebook) or 3 (Twitter). For Facebook,
 * AutorizeFacebookBackground requests authorization, LoginDialogListener reacts to the dialog, and
 * CargarDatosFacebookBackground fetches the "me" profile and saves the session. onActivityResult
 * forwards results to mFacebook. For Twitter, CargarDatosTwitterBackground either reuses a stored
 * login or obtains a request token and opens the authentication page.
 * CargarDatosBackgroundTwitter2 later takes the callback URI, exchanges its verifier for an access
 * token and stores the account details. mFacebook and mSharedPreferences are used but never
 * assigned in this class, so they must be set before any task runs.
 */
package es.weldenex.recmemberme.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.kmiller.facebookintegration.SessionStore;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.asynctasks.LoginSocialNetworkTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public abstract class AbstractSocialLoginActivity extends Activity {

	//FACEBOOK
	public Facebook mFacebook;

	//TWITTER
    // Twitter oauth urls
    protected static final String URL_TWITTER_AUTH = "auth_url";
    /**
     * Name of the query parameter read from the callback URI in CargarDatosBackgroundTwitter2.
     */
    protected static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
    protected static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";
	protected static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	protected static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    // Preference Constants
    protected static String PREFERENCE_NAME = "twitter_oauth";
    protected static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    protected static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    /**
     * Set to true only after an access token is obtained; isTwitterLoggedInAlready reads it to
     * skip the browser step.
     */
    protected static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";

    // Twitter
    protected static Twitter twitter;
    /**
     * Static, so the token saved by CargarDatosTwitterBackground is still there when
     * CargarDatosBackgroundTwitter2 runs in another activity instance of the same process.
     */
    protected static RequestToken requestToken;
    protected Button buttonLoginFacebook;
    protected Button buttonLoginTwitter;
	/**
	 * Passed when requesting the token, so the authentication page redirects here with the
	 * verifier that CargarDatosBackgroundTwitter2 reads.
	 */
	protected final static String TWITTER_CALLBACK_URL = "oauth://t4jsample";

	// Shared Preferences
    protected static SharedPreferences mSharedPreferences;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Subclasses must call super.onCreate before their own setContentView, because window
		// features can't be requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result is forwarded whatever its requestCode, so mFacebook must be non-null
		// whenever any started activity returns.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

    /**
     * Check user already logged in your application using twitter Login flag is
     * fetched from Shared Preferences
     * */
    protected boolean isTwitterLoggedInAlready() {
        // return twitter login status from Shared Preferences
        return AbstractSocialLoginActivity.mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
    }
    
	/**
	 * Fetches the signed-in Facebook profile off the main thread and then starts the app login
	 * with its id, first name and email.
	 */
	class CargarDatosFacebookBackground extends AsyncTask<String, Float, Integer> {

		private static final int ERROR_NINGUNO = 0;
		private static final int ERROR_OTRO = 2;
		
		private JSONObject json;
		
		@Override
		protected Integer doInBackground(String... arg0) {
			
			Integer error = ERROR_NINGUNO;
			
			try {
				
				// A JSON, Facebook or I/O failure all map to ERROR_OTRO; json is set only on
				// success, and onPostExecute reads it only in that case.
				json = Util.parseJson(mFacebook.request("me"));
				
			} catch (JSONException e) {
				error = ERROR_OTRO;
			} catch (FacebookError e) {
				error = ERROR_OTRO;
			} catch (IOException e) {
				error = ERROR_OTRO;
			}

			return error;
		}
		
		@Override
		protected void onPostExecute(Integer error) {
	
			super.onPostExecute(error);
			if(ERROR_NINGUNO == error.intValue()) {
				try {
	
					// getString throws when a key is absent, so a profile without an "email" field
					// goes to the catch and shows the toast instead of logging in.
					String facebookID = json.getString("id");
					String firstName = json.getString("first_name");
					json.getString("last_name");
					String email = json.getString("email");
					
					// The session is saved before the login task starts.
					SessionStore.save(mFacebook, AbstractSocialLoginActivity.this);
					
					// 2 = Facebook login
					new LoginSocialNetworkTask(
							AbstractSocialLoginActivity.this,
							firstName,
							2,
							email,
							facebookID).execute("");
					
				} catch (JSONException e) {
		        	Toast toast = Toast.makeText(AbstractSocialLoginActivity.this, getString(R.string.error_fb_connection), Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
	        	Toast toast = Toast.makeText(AbstractSocialLoginActivity.this, getString(R.string.error_fb_connection), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Completion starts the profile fetch; an error, a Facebook error and a cancel all show the
	 * same connection toast.
	 */
	public final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			new CargarDatosFacebookBackground().execute("");
		}
		
		public void onFacebookError(FacebookError error) {
        	Toast toast = Toast.makeText(AbstractSocialLoginActivity.this, getString(R.string.error_fb_connection), Toast.LENGTH_LONG);
			toast.show();
		}
		
		public void onError(DialogError error) {
        	Toast toast = Toast.makeText(AbstractSocialLoginActivity.this, getString(R.string.error_fb_connection), Toast.LENGTH_LONG);
			toast.show();
		}

		public void onCancel() {
        	Toast toast = Toast.makeText(AbstractSocialLoginActivity.this, getString(R.string.error_fb_connection), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	class AutorizeFacebookBackground extends AsyncTask<String, Float, Integer> {

		private static final int ERROR_NINGUNO = 0;
		
		@Override
		protected Integer doInBackground(String... arg0) {
			
			Integer error = ERROR_NINGUNO;
			
			// Asks for the "email" permission, which CargarDatosFacebookBackground later reads
			// from the profile.
			mFacebook.authorize(AbstractSocialLoginActivity.this, new String[] { "email" }, new LoginDialogListener());
			
			return error;
		}
		
		@Override
		protected void onPostExecute(Integer error) {
		
			super.onPostExecute(error);
		}
	}

	//	TWITTER

	
	class CargarDatosTwitterBackground extends AsyncTask<String, Float, Integer> {

		private static final int ERROR_NINGUNO = 0;
		/**
		 * Means the stored login flag is already set, so no new token is requested.
		 */
		private static final int ERROR_YA_LOGADO = 1;
		private static final int ERROR_OTRO = 2;
		
		@Override
		protected Integer doInBackground(String... arg0) {
			
			Integer error = ERROR_NINGUNO;
			
			
			if (!isTwitterLoggedInAlready()) {
				ConfigurationBuilder builder = new ConfigurationBuilder();
		        builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
		        builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
		        
		        Configuration configuration = builder.build();
		        	
		        TwitterFactory factory = new TwitterFactory(configuration);
		        // Replaces the static client, so the next step uses this instance together with
		        // the request token created from it.
		        twitter = factory.getInstance();
		        
		        try {
		            // On failure requestToken keeps its previous value, but onPostExecute only
		            // opens a page when the error is ERROR_NINGUNO.
		            requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
				} catch (TwitterException e) {
					e.printStackTrace();
					error = ERROR_OTRO;
				}
			} else {
				error = ERROR_YA_LOGADO;
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(Integer error) {
		
			super.onPostExecute(error);
			if(ERROR_NINGUNO == error.intValue()) {
				// Opens the authentication page with an ACTION_VIEW intent; the flow continues
				// only when the callback URI reaches CargarDatosBackgroundTwitter2.
				AbstractSocialLoginActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(requestToken.getAuthenticationURL())));

			} else if(ERROR_YA_LOGADO == error.intValue()) {
				// 3 = Twitter login
				new LoginSocialNetworkTask(
						AbstractSocialLoginActivity.this,
						mSharedPreferences.getString("TWITTER_USER_NAME", ""),
						3,
						null,
						String.valueOf(mSharedPreferences.getLong("TWITTER_USER_ID", -1))).execute("");
				
			} else {
	        	Toast toast = Toast.makeText(AbstractSocialLoginActivity.this, getString(R.string.error_tw_connection), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Turns the callback URI into an access token, stores the token, secret, login flag, user id
	 * and name, and then logs in to the app.
	 */
	class CargarDatosBackgroundTwitter2 extends AsyncTask<Uri, Float, Integer> {

		private static final int ERROR_NINGUNO = 0;
		private static final int ERROR_CALCULO = 1;
		private static final int ERROR_OTRO = 2;
		private String userName;
		private long twitterUserID;
        private User user;
        
		@Override
		protected Integer doInBackground(Uri... parametros) {
			
			Integer error = ERROR_NINGUNO;
			
			Uri uri = parametros[0];
        	// oAuth verifier
            String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
            
            try {
                // Get the access token
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                // Shared Preferences
                SharedPreferences.Editor e = mSharedPreferences.edit();
                // After getting access token, access token secret
                // store them in application preferences
                e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
                e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
                // Store login status - true
                e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
                
                twitterUserID = accessToken.getUserId();
                // A second network call that fetches the user's display name from the id in the
                // token.
                user = twitter.showUser(twitterUserID);
                userName = user.getName();
                
                e.putLong("TWITTER_USER_ID", twitterUserID);
                e.putString("TWITTER_USER_NAME", userName);

                // Reached only if every call above succeeds; after an exception the editor is
                // never committed, so none of the keys or the login flag are saved.
                e.commit();
            } catch (Exception e) {
                // Check log for login errors
                Log.e("Twitter Login Error", "> " + e.getMessage());    
                // Any exception, including a missing token from an earlier step, ends in the
                // connection toast.
                error = ERROR_OTRO;
            }
			return error;
		}
		
		@Override
		protected void onPostExecute(Integer error) {
		
			super.onPostExecute(error);
			// userName and twitterUserID are set only on the success path, so they are read only
			// here.
			if(ERROR_NINGUNO == error.intValue()) {
				// 3 = Twitter login
				new LoginSocialNetworkTask(
						AbstractSocialLoginActivity.this,
						userName,
						3,
						null,
						String.valueOf(twitterUserID)).execute("");
			} else {
	        	Toast toast = Toast.makeText(AbstractSocialLoginActivity.this, getString(R.string.error_tw_connection), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	
	
}
