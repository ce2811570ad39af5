/*
 * Static client for a JSON-over-HTTP service. Each public method builds a request object from its
 * arguments, sends it through postHttp to a path under RecmemberConstants.SERVIDOR, and maps the
 * reply onto a response model. postHttp holds the class lock, so all requests and shutdown run one
 * at a time. On first use it creates one DefaultHttpClient with a cookie store in a shared
 * HttpContext, then reuses both for later calls, so cookies carry from one request to the next
 * until shutdown clears the client. Replies are read in two stages: a body with error_code and
 * error_message is copied as a failure, otherwise the success fields are read, and a missing
 * required success field turns into error code Integer.MAX_VALUE with the parser's message.
 */
package es.weldenex.recmemberme.daos;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import es.weldenex.recmemberme.constants.RecmemberConstants;
import es.weldenex.recmemberme.models.CategoriaModel;
import es.weldenex.recmemberme.models.CreateUserResponseModel;
import es.weldenex.recmemberme.models.EmailModel;
import es.weldenex.recmemberme.models.GetRecmembersResponseModel;
import es.weldenex.recmemberme.models.GetSubscriptionTypeResponseModel;
import es.weldenex.recmemberme.models.GetTemplatesResponseModel;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.GetUserDataResponseModel;
import es.weldenex.recmemberme.models.LogInUserPasswordResponseModel;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.models.SetSendDateResponseModel;
import es.weldenex.recmemberme.models.SubscriptionModel;
import es.weldenex.recmemberme.models.TemplateModel;
import es.weldenex.recmemberme.models.UserToPremiumResponseModel;
import es.weldenex.recmemberme.utils.EstadisticasUtils;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the three fields below are the shared connection state, read and
 * replaced only inside the HttpDAO.class lock taken by postHttp and shutdown.
 */
public class HttpDAO {

    /**
     * Null until the first postHttp and again after shutdown; postHttp treats null as the signal
     * to build a new client together with a new cookie context.
     */
    private static DefaultHttpClient httpclient = null;
	
	/**
	 * Passed to every execute call so that cookies set by one response are sent with later
	 * requests; it is replaced only when a new client is built.
	 */
	private static HttpContext localContext;

	/**
	 * Attached to localContext under the http.cookie-store attribute; the client reaches it
	 * through the context, and this field only keeps the reference.
	 */
	private static CookieStore cookieStore;
	
	/**
	 * Registers an account and returns either the server's error pair or the new user_id. user,
	 * email and password go through JSONObject.quote, so quotes and backslashes in them stay
	 * inside JSON strings; token is spliced between quotes as it is and must not contain a double
	 * quote or backslash, and userType is written as a bare number.
	 */
	public static CreateUserResponseModel createUser(String token, String user,
			int userType, String email, String password, Activity activity) throws Exception
	{
		// The padding spaces and tabs are JSON whitespace and vanish on parsing. Example: user Ana
		// is quoted to "Ana", so user_name becomes the string Ana; a name containing a quote is
		// escaped as a backslash plus quote instead of ending the string.
		String login = "{                                                 \"os\":\"a\",\t\t\t\t\t\t\t\t     \"token\":\""+token+ "\",                    \"user_name\":" +
				 JSONObject.quote(user) + ",                 \"user_type\":" + userType + ",                 \"user_email\":" +
				JSONObject.quote(email) + ",               \"user_password\":" + JSONObject.quote(password) + "        }                                               ";
		// Parsing the built text checks that it is valid JSON and gives the object that postHttp
		// serialises with toString, so the bytes sent follow the org.json output rather than the
		// literal above.
		JSONObject jsonLogin= new JSONObject(login); 

		String resultado;
	    
		// jsonParaLog strips user_password from a copy, so the password does not reach the log
		// while jsonLogin still carries it to the server.
		Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + jsonParaLog(jsonLogin));
		
		resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/CreateUser/", activity, jsonLogin);
		
		// Logs the request object again once the call returns; the reply body itself is logged
		// inside postHttp.
		Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + jsonParaLog(jsonLogin));
		
		CreateUserResponseModel respuesta = new CreateUserResponseModel();
		// This parse sits outside the try blocks, so a body that is not JSON throws JSONException
		// to the caller instead of becoming an error code in the model.
		JSONObject jsonRespuesta = new JSONObject(resultado);
        // getInt throwing because error_code is absent is what switches to the success branch; a
        // reply that has error_code is always treated as a failure.
        try { // establecer an error_code.
        	respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
        	// If error_code exists but error_message does not, the code is already stored and the
        	// catch goes on to read user_id; if that also fails the stored code is overwritten
        	// with Integer.MAX_VALUE.
        	respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) { 
        	try{ //established user_id.
                respuesta.setUserId(jsonRespuesta.getInt("user_id"));
        	}catch(JSONException e2){
        		//error
        		e2.printStackTrace(); 
            	// Integer.MAX_VALUE marks a reply that had neither an error pair nor the expected
            	// success field; the message is the JSONException text from the failed lookup.
            	respuesta.setErrorCode(Integer.MAX_VALUE);
            	respuesta.setErrorMessage(e2.getMessage());
        	}
        }
		return respuesta;
	}

    /**
     * Asks the server to start password recovery for userEmail. userLocale is spliced between
     * quotes without escaping and is sent as user_language; a success reply fills user_id of the
     * shared CreateUserResponseModel.
     */
    public static CreateUserResponseModel passwordRecovery(String token, String userEmail, String userLocale, Activity activity) throws Exception
    {
        String login = "{                                                 \"token\":\""+token+ "\",                    \"user_email\":" +
                JSONObject.quote(userEmail) + ",               \"user_language\":\"" + userLocale + "\"     }                                               ";
        JSONObject jsonLogin= new JSONObject(login);

        String resultado;

        // This body has no user_password key, so it is logged with toString directly.
        Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + jsonLogin.toString());

        resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/PasswordRecovery/", activity, jsonLogin);

        Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + jsonLogin.toString());

        CreateUserResponseModel respuesta = new CreateUserResponseModel();
        // As in createUser, a non-JSON body throws from here to the caller.
        JSONObject jsonRespuesta = new JSONObject(resultado);
        try { // establecer an error_code.
            respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
            respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) {
            try{ //established user_id.
                respuesta.setUserId(jsonRespuesta.getInt("user_id"));
            }catch(JSONException e2){
                //error
                e2.printStackTrace();
                respuesta.setErrorCode(Integer.MAX_VALUE);
                respuesta.setErrorMessage(e2.getMessage());
            }
        }
        return respuesta;
    }

    /**
     * Fetches the available subscription types for the token and unpacks each entry into a
     * SubscriptionModel appended to the model's list in server order.
     */
    public static GetSubscriptionTypeResponseModel getSubscriptionType(String token, Activity activity) throws Exception
    {
        String login = "{\t\t\t\t\t\t\t\t\t\t\t\t  \"token\":\""+ token +
                "\"\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t";
        JSONObject json = new JSONObject(login);

        String resultado;

        Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + json.toString());

        resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/GetSubscriptionType/", activity, json);

        Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + json.toString());

        GetSubscriptionTypeResponseModel respuesta = new GetSubscriptionTypeResponseModel();

        JSONObject jsonRespuesta = new JSONObject(resultado);

        try { // establecer an error_code.
            respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
            respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) {
            try{ //listaSuscripciones.
                // A missing subscriptions key throws here and ends in Integer.MAX_VALUE; an empty
                // array leaves the list empty and no error code set.
                JSONArray jsonArray = jsonRespuesta.getJSONArray("subscriptions");
                if (jsonArray != null)
                {
                    for (int i=0;i<jsonArray.length();i++)
                    {
                        // Each array element wraps its fields in a subscription object. An element
                        // missing any of the five keys aborts the loop, so entries already added
                        // stay in the list alongside the MAX_VALUE error code.
                        JSONObject jsonSuscripcion = jsonArray.getJSONObject(i).getJSONObject("subscription");
                        SubscriptionModel suscripcion = new SubscriptionModel();
                        suscripcion.setIdSubscription(jsonSuscripcion.getString("id_subscription"));
                        suscripcion.setDurationInDays(jsonSuscripcion.getString("duration_in_days"));
                        suscripcion.setIdgplay(jsonSuscripcion.getString("idgplay"));
                        suscripcion.setIdItunes(jsonSuscripcion.getString("iditunes"));
                        suscripcion.setName(jsonSuscripcion.getString("name"));

                        respuesta.getListaSuscripciones().add(suscripcion);
                    }
                }
            }catch(JSONException e2){
                //error
                e2.printStackTrace();
                respuesta.setErrorCode(Integer.MAX_VALUE);
                respuesta.setErrorMessage(e2.getMessage());
            }
        }
        return respuesta;
    }

    /**
     * Upgrades userId to premium. The subscription id sent is the literal 2 whatever the caller
     * passes; a success reply returns user_id and premium_until.
     */
    public static UserToPremiumResponseModel userToPremium(String token, Integer userId, Activity activity) throws Exception
    {
        // A null userId is concatenated as the text null, which parses as JSON null for user_id.
        String login = "{                                                 \"token\":\""+ token +"\",                    \"user_id\":" +
                userId + ",                     \"id_subscription\":" + 2 + "                         }                                               ";
        JSONObject jsonLogin= new JSONObject(login);

        String resultado;

        Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + jsonLogin.toString());

        resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/UserToPremium/", activity, jsonLogin);

        Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + jsonLogin.toString());

        UserToPremiumResponseModel respuesta = new UserToPremiumResponseModel();
        JSONObject jsonRespuesta = new JSONObject(resultado);
        try { // establecer an error_code.
            respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
            respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) {
            try{ //established user_id.
                respuesta.setUserId(jsonRespuesta.getInt("user_id"));
                // Read after user_id, so if premium_until is absent the model already holds
                // user_id when the error code is overwritten.
                respuesta.setPremiumUntil(jsonRespuesta.getLong("premium_until"));
            }catch(JSONException e2){
                //error
                e2.printStackTrace();
                respuesta.setErrorCode(Integer.MAX_VALUE);
                respuesta.setErrorMessage(e2.getMessage());
            }
        }
        return respuesta;
    }

    /**
     * Logs in with email and password. On success it copies user_id, user_name, user_validated and
     * premium_until in that order, so a missing later key leaves the earlier ones set next to the
     * MAX_VALUE error.
     */
    public static LogInUserPasswordResponseModel logInUserPassword(String token, String userEmail, String userPassword, Activity activity) throws Exception
    {
        String login = "{                                                 \"token\":\""+ token
                +"\",                    \"user_email\":" +
                JSONObject.quote(userEmail) + ",           \"os\":\"a\",\t\t\t\t\t\t\t\t     \"user_password\":" + JSONObject.quote(userPassword) + "    }                                               ";
        JSONObject jsonLogin= new JSONObject(login);

        String resultado;

        // Uses jsonParaLog because this body carries user_password.
        Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + jsonParaLog(jsonLogin));

        resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/LogInUserPassword/", activity, jsonLogin);

        Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + jsonParaLog(jsonLogin));

        LogInUserPasswordResponseModel respuesta = new LogInUserPasswordResponseModel();
        JSONObject jsonRespuesta = new JSONObject(resultado);
        try { // establecer an error_code.
            respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
            respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) {
            try{ //established user_id.
                respuesta.setUserId(jsonRespuesta.getInt("user_id"));
                respuesta.setUserName(jsonRespuesta.getString("user_name"));
                respuesta.setUserValidated(jsonRespuesta.getInt("user_validated"));
                respuesta.setPremiumUntil(jsonRespuesta.getLong("premium_until"));
            }catch(JSONException e2){
                //error
                e2.printStackTrace();
                respuesta.setErrorCode(Integer.MAX_VALUE);
                respuesta.setErrorMessage(e2.getMessage());
            }
        }
        return respuesta;
    }

    /**
     * Logs in through a social network identity and fills the same model as logInUserPassword.
     * userEmail is optional: when null its key is left out of the body entirely.
     */
    public static LogInUserPasswordResponseModel loginSocialNetwork(String token, String userName,
                                                                    Integer userType, String userEmail, String socialNetworkId, Activity activity) throws Exception
    {
        String login = "{                                                                \"token\":\""+ token
                +"\",                                   \"user_name\":" +
                JSONObject.quote(userName) + ",                            \"user_type\":" + userType + ",                                \"os\":\"a\",\t\t\t\t\t\t\t\t                  ";
        // Each fragment ends with a comma and socialnetwork_id always comes last and closes the
        // object, so the text stays valid with or without the email. Example with null email:
        // ...,"os":"a", "socialnetwork_id":"x" }.
        if (userEmail != null)
        {
            login += "  \"user_email\":" + JSONObject.quote(userEmail) + ",                    ";
        }
        // socialNetworkId is placed inside quotes without escaping, so a null value becomes the
        // four-letter string null rather than JSON null.
        login += "  \"socialnetwork_id\":\"" + socialNetworkId +
                "\"             }                                                              ";
        JSONObject jsonLogin= new JSONObject(login);

        String resultado;

        Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + jsonLogin.toString());

        resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/LoginSocialNetwork/", activity, jsonLogin);

        Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + jsonLogin.toString());

        LogInUserPasswordResponseModel respuesta = new LogInUserPasswordResponseModel();
        JSONObject jsonRespuesta = new JSONObject(resultado);
        try { // establecer an error_code.
            respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
            respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) {
            try{ //established user_id.
                respuesta.setUserId(jsonRespuesta.getInt("user_id"));
                respuesta.setUserName(jsonRespuesta.getString("user_name"));
                respuesta.setUserValidated(jsonRespuesta.getInt("user_validated"));
                respuesta.setPremiumUntil(jsonRespuesta.getLong("premium_until"));
            }catch(JSONException e2){
                //error
                e2.printStackTrace();
                respuesta.setErrorCode(Integer.MAX_VALUE);
                respuesta.setErrorMessage(e2.getMessage());
            }
        }
        return respuesta;
    }

    /**
     * Fetches the profile of userId. premium_until, registration_date and login_date are copied as
     * raw longs, without the multiply-by-1000 applied to the recmember dates below.
     */
    public static GetUserDataResponseModel getUserData(String token, Integer userId, Activity activity) throws Exception
    {
        String login = "{                                                 \"token\":\""+ token +
                "\",                    \"user_id\":" +
                userId + "                    }                                               ";
        JSONObject jsonLogin= new JSONObject(login);

        String resultado;

        Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + jsonLogin.toString());

        resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/GetUserData/", activity, jsonLogin);

        Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + jsonLogin.toString());

        GetUserDataResponseModel respuesta = new GetUserDataResponseModel();
        JSONObject jsonRespuesta = new JSONObject(resultado);
        try { // establecer an error_code.
            respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
            respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) {
            try{ //established user_id.
                respuesta.setUserId(jsonRespuesta.getInt("user_id"));
                respuesta.setUserType(jsonRespuesta.getInt("user_type"));
                respuesta.setUserName(jsonRespuesta.getString("user_name"));
                respuesta.setUserEmail(jsonRespuesta.getString("user_email"));
                respuesta.setPremiumUntil(jsonRespuesta.getLong("premium_until"));
                respuesta.setRegistrationDate(jsonRespuesta.getLong("registration_date"));
                respuesta.setLoginDate(jsonRespuesta.getLong("login_date"));
                // The key is spelled socialNetwork_id with a capital N, unlike the
                // socialnetwork_id sent by loginSocialNetwork; JSON keys are case-sensitive, so
                // the reply must use this exact spelling.
                respuesta.setSocialNetworkId(jsonRespuesta.getString("socialNetwork_id"));
            }catch(JSONException e2){
                //error
                e2.printStackTrace();
                respuesta.setErrorCode(Integer.MAX_VALUE);
                respuesta.setErrorMessage(e2.getMessage());
            }
        }
        return respuesta;
    }

    /**
     * Fetches template categories. Each category becomes a CategoriaModel whose templates are
     * inserted in case-insensitive name order as they are read.
     */
    public static GetTemplatesResponseModel getTemplates(String token, Activity activity) throws Exception
    {
    	String login = "{\t\t\t\t\t\t\t\t\t\t\t\t  \"token\":\""+ token +
    			"\"\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t";
		JSONObject json = new JSONObject(login);

		String resultado;

		Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + json.toString());
		
		resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/Template/GetTemplates/", activity, json);
	
		Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + json.toString());
		
		GetTemplatesResponseModel respuesta = new GetTemplatesResponseModel();
		
		JSONObject jsonRespuesta = new JSONObject(resultado);
		
        try { // establecer an error_code.
        	respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
        	respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) { 
        	try{ //categorias.
        		// A missing categories key throws here and ends in Integer.MAX_VALUE, while an
        		// error inside one category's template list is handled separately below.
        		JSONArray jsonArray = jsonRespuesta.getJSONArray("categories");
        		if (jsonArray != null)
        		{
        			for (int i=0;i<jsonArray.length();i++)
        			{
        				JSONObject jsonCategoria = jsonArray.getJSONObject(i).getJSONObject("category");
        				CategoriaModel categoria = new CategoriaModel();
        				categoria.setIdCategory(jsonCategoria.getInt("category_id"));
        				categoria.setName(jsonCategoria.getString("category_name"));
        				
        				// Errors in a category's Templates array are swallowed: the category is
        				// still added with the templates inserted before the failure, and no error
        				// code is set.
        				try{ //Templates.
        					JSONArray templates = jsonCategoria.getJSONArray("Templates");
        					if (templates != null)
        	        		{
        						boolean bInserted;
        						int nAddingPos;
        						// This is the category's own list, so inserting into it fills the
        						// model directly.
        						List<TemplateModel> catTemplates = categoria.getTemplates();
        		        		for (int j=0;j<templates.length();j++)
        		        		{
        		        			TemplateModel templateModel = new TemplateModel();
        		        			templateModel.setIdtemplate(templates.getJSONObject(j).getJSONObject("template").getInt("idtemplate"));
        		        			templateModel.setName(templates.getJSONObject(j).getJSONObject("template").getString("name"));
        		        			templateModel.setIsFree(templates.getJSONObject(j).getJSONObject("template").getString("is_free"));
        		        			// templateType and visualization are both taken from the
        		        			// visualization key; no separate type key is read.
        		        			templateModel.setTemplateType(templates.getJSONObject(j).getJSONObject("template").getInt("visualization"));
        		        			templateModel.setPathTemplate(templates.getJSONObject(j).getJSONObject("template").getString("pathTemplate"));
        		        			templateModel.setPathSample(templates.getJSONObject(j).getJSONObject("template").getString("pathSample"));
        		        			templateModel.setPathThumb(templates.getJSONObject(j).getJSONObject("template").getString("pathThumb"));
        		        			templateModel.setVisualization(templates.getJSONObject(j).getJSONObject("template").getInt("visualization"));
        		        			templateModel.setFontName(templates.getJSONObject(j).getJSONObject("template").getString("fontName"));
        		        			
        		        			// Linear insertion sort: move past every existing template
        		        			// whose name sorts strictly before the new one, then insert
        		        			// there. Example: existing Alpha, beta, Delta and new Charlie;
        		        			// Alpha and beta compare less, Delta does not, so Charlie goes
        		        			// to index 2. An equal name stops the scan, so a later
        		        			// duplicate lands before the earlier one.
        		        			nAddingPos = 0;
        		        			
        		        			bInserted = false;
        		        			while ((nAddingPos < catTemplates.size()) && !bInserted)
        		        			{
        		        				if (catTemplates.get(nAddingPos).getName().compareToIgnoreCase(templateModel.getName()) < 0)
        		        				{
        		        					nAddingPos++;
        		        				}
        		        				else
        		        				{
        		        					bInserted = true;
        		        				}
        		        			}
        		        			catTemplates.add(nAddingPos, templateModel);
        		        		}
        	        		}
        				}catch(JSONException e2){}
        				// Added after its templates are read, so a category with a broken template
        				// list still appears.
        				respuesta.getCategorias().add(categoria);
        			}
        		}
        	}catch(JSONException e2){
        		//error
        		e2.printStackTrace(); 
            	respuesta.setErrorCode(Integer.MAX_VALUE);
            	respuesta.setErrorMessage(e2.getMessage());
        	}
        }
		
		
		
		return respuesta;
	}
    
    
    
    /**
     * Asks the server for its current_time with an empty object as body. It accepts any Context,
     * which postHttp only passes on to the error reporter.
     */
    public static GetTimeResponseModel getTime(Context activity) throws Exception
	{
		String post = "{}";
		
		JSONObject jsonLogin= new JSONObject(post);

		String resultado;
	    
		Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + jsonLogin.toString());
		
		resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/User/GetTime/", activity, jsonLogin);
		
		Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + jsonLogin.toString());
		
		GetTimeResponseModel respuesta = new GetTimeResponseModel();
		
		JSONObject jsonRespuesta = new JSONObject(resultado);
		
        try { // establecer an error_code.
        	respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
        	respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) { 
        	try{ //current_time.
        		// Stored as the raw long from the reply, without scaling.
        		respuesta.setCurrentTime(jsonRespuesta.getLong("current_time"));
        	}catch(JSONException e2){
        		//error
        		e2.printStackTrace(); 
            	respuesta.setErrorCode(Integer.MAX_VALUE);
            	respuesta.setErrorMessage(e2.getMessage());
        	}
        }
		return respuesta;
	}
    
    /**
     * Builds a client with a thread-safe connection manager, http on port 80 and https on 443,
     * HTTP/1.1 and a UTF-8 content charset. If any step throws, a plain DefaultHttpClient with
     * library defaults is returned instead, so the result is never null.
     */
    public static DefaultHttpClient getNewHttpClient() 
    {
        DefaultHttpClient client;
		try {
	        // Server certificates are checked against the system trust store
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        // Host names on https connections are checked with the library's browser-compatible
	        // rule.
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	
	        // The thread-safe manager lets the client be shared; in this class calls to it are
	        // also serialised by the lock in postHttp.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	
	        client = new DefaultHttpClient(ccm, params);
		}catch (Exception e)
		{
			client = new DefaultHttpClient();
		}
        
        return client;
    }

	// Copy of the request for logging, without the user's password
	private static String jsonParaLog(JSONObject json)
	{
		// Re-parsing the text gives an independent object, so remove strips the password only from
		// the copy and not from the request about to be sent.
		try {
			JSONObject copia = new JSONObject(json.toString());
			copia.remove("user_password");
			return copia.toString();
		} catch (JSONException e) {
			// An empty log text instead of an exception keeps a logging step from aborting the
			// request.
			return "";
		}
	}
	
	/**
	 * Sends jsonObject as a UTF-8 byte body to direccion and returns the reply body as a UTF-8
	 * string, or null when the request throws or the reply has no entity. Failures are not
	 * rethrown: non-200 codes and exceptions are logged and reported through EstadisticasUtils,
	 * and a non-200 body is still read and returned.
	 */
	private static String postHttp(String direccion, Context activity, JSONObject jsonObject) throws Exception
      {
		// The lock serialises all requests and shutdown, since the client, context and cookie
		// store are shared static state.
		synchronized (HttpDAO.class) {
			String resultado = null;
			Log.d(HttpDAO.class.getName(), "Peticion POST: " + direccion);
			Log.d(HttpDAO.class.getName(), "JSON: " + jsonParaLog(jsonObject));
			@SuppressWarnings("unused")
			URL url = new URL(direccion);
			HttpPost httppost = new HttpPost(direccion);
			HttpResponse response;

			// First call, or first call after shutdown: build the client and a fresh cookie
			// context, then send exactly as the reuse branch does.
			if (httpclient == null) {

	            httpclient = getNewHttpClient();
				// Lets a redirect chain revisit an address it has already been through instead of
				// the client rejecting it.
				httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
				try {
					
					// A new context and cookie store are made only together with a new client, so
					// cookies last across calls until shutdown.
					localContext = new BasicHttpContext();
					cookieStore = new BasicCookieStore();
					localContext.setAttribute("http.cookie-store", cookieStore);

					// The body is the compact toString form of the object, encoded as UTF-8 bytes.
					httppost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));
			        response = httpclient.execute(httppost, localContext);
					
					int code = response.getStatusLine().getStatusCode();
					// Any status other than 200 is written to the app log and logcat and reported
					// with its code and reason phrase, but the body is still read below and
					// returned, and the caller parses it like any other reply.
					if (code != 200) {
						RecmemberUtils.escribirLog("Error HTTP: " + code + " " + response.getStatusLine().getReasonPhrase(), HttpDAO.class.getName());
						Log.d(HttpDAO.class.getName(), "Error HTTP: " + code + " " + response.getStatusLine().getReasonPhrase());
						EstadisticasUtils.enviarErrorInternet(activity, code, response.getStatusLine().getReasonPhrase());
					}

					HttpEntity entity = response.getEntity();
					if (entity != null) {
						ContentType.getOrDefault(entity);
						resultado = EntityUtils.toString(entity, "UTF-8");
						// Called after the body has been read into resultado, releasing the
						// entity's stream.
						entity.consumeContent();
					}
				} catch (Exception e) {

					// Exceptions are reported with code 0 in place of an HTTP status, and
					// resultado stays null.
					RecmemberUtils.escribirLog("Excepcion", e.getMessage());
					EstadisticasUtils.enviarErrorInternet(activity, 0, e.getMessage());
				}

			} else {

				// Reuses the existing client and the context created with it, so cookies from
				// earlier replies are sent.
				try {
					
					
					httppost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8")));

					
					
					response = httpclient.execute(httppost, localContext);

					int code = response.getStatusLine().getStatusCode();
					if (code != 200) {

						RecmemberUtils.escribirLog("Error HTTP: " + code + " " + response.getStatusLine().getReasonPhrase(), HttpDAO.class.getName());
						Log.d(HttpDAO.class.getName(), "Error HTTP: " + code + " " + response.getStatusLine().getReasonPhrase());
						EstadisticasUtils.enviarErrorInternet(activity, code, response.getStatusLine().getReasonPhrase());
					}
					HttpEntity entity = response.getEntity();

					if (entity != null) {
						ContentType.getOrDefault(entity);
						resultado = EntityUtils.toString(entity, "UTF-8");
						entity.consumeContent();
					}
				} catch (Exception e) {

					RecmemberUtils.escribirLog("Excepcion", e.getMessage());
					EstadisticasUtils.enviarErrorInternet(activity, 0, e.getMessage());
				}
			}
			// Only non-null bodies are logged; null is returned as is.
			if (resultado != null)
				Log.d(HttpDAO.class.getName(), "Resultado: " + resultado);
			return resultado;
		}
	}

    /**
     * Fetches every recmember of userId and converts each to a RecmemberModel, scaling the
     * creation and send dates by 1000 and deriving each status locally from the send date and its
     * email list.
     */
    public static GetRecmembersResponseModel getRecmembers(String token, Integer userId, Context activity) throws Exception
    {
    	String login = "{\t\t\t\t\t\t\t\t\t\t\t\t  \"token\":\""+ token +
    			"\",    \t\t\t\t  \"user_id\":" + userId + "                     }\t\t\t\t\t\t\t\t\t\t\t\t";
		JSONObject json = new JSONObject(login);

		String resultado;

		Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + json.toString());
		
		resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/Recmember/GetRecmembers/", activity, json);
	
		Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + json.toString());
		
		GetRecmembersResponseModel respuesta = new GetRecmembersResponseModel();
		
		JSONObject jsonRespuesta = new JSONObject(resultado);
		
        try { // establecer an error_code.
        	respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
        	respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) { 
        	try{ //recmembers.
        		JSONArray jsonArray = jsonRespuesta.getJSONArray("recmembers");
        		if (jsonArray != null)
        		{
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonRecmember = jsonArray.getJSONObject(i).getJSONObject("recmember");
						RecmemberModel recmember = new RecmemberModel();
						recmember.setRecmemberId(jsonRecmember.getLong("recmember_id"));
						recmember.setRecmemberTitle(jsonRecmember.getString("recmember_title"));
						// Both dates are multiplied by 1000 before storage, e.g. 1700000000
						// becomes 1700000000000, the same scale as Date.getTime used in
						// obtenerStatusRecmember.
						recmember.setRecmemberCreationDate(jsonRecmember.getLong("recmember_creation_date") * 1000);
						recmember.setRecmemberSendDate(jsonRecmember.getLong("recmember_send_date") * 1000);
						recmember.setRecmemberText(jsonRecmember.getString("recmember_text"));
						recmember.setRecmemberLocationLatitude(jsonRecmember.getDouble("recmember_location_latitude"));
						recmember.setRecmemberLocationLongitude(jsonRecmember.getDouble("recmember_location_longitude"));
						recmember.setRecmemberIsFoto(jsonRecmember.getInt("recmember_isPhoto"));
						// recmember_image may hold two values joined by a semicolon. Example: a;b
						// gives image a and video b, and a; gives image a and an empty video. With
						// two or more semicolons only the first two parts are kept.
						String imagenYVideo = jsonRecmember.getString("recmember_image");
						if (imagenYVideo.contains(";")) {
							recmember.setRecmemberImage(imagenYVideo.split(";", -1)[0]);
							recmember.setRecmemberVideo(imagenYVideo.split(";", -1)[1]);
						}
						else
							recmember.setRecmemberImage(jsonRecmember.getString("recmember_image"));

						// The email list is optional: a missing or malformed recmember_emails
						// stops reading emails without marking an error, keeping those already
						// added.
						try
						{
							JSONArray jsonArrayEmails = jsonRecmember.getJSONArray("recmember_emails");
							if (jsonArrayEmails != null)
							{
								for (int j = 0; j < jsonArrayEmails.length(); j++)
								{
									EmailModel emailModel = new EmailModel();
									emailModel.setName(jsonArrayEmails.getJSONObject(j).getString("name"));
									emailModel.setMail(jsonArrayEmails.getJSONObject(j).getString("mail"));
									recmember.getEmails().add(emailModel);
								}
							}
						} catch (JSONException e2)
						{
						}

						// Runs after the emails are read, because the status depends on whether
						// any address is empty.
						recmember = obtenerStatusRecmember(recmember);
						respuesta.getRecmembers().add(recmember);
					}

        		}
        	}catch(JSONException e2){
        		//error
        		e2.printStackTrace(); 
            	respuesta.setErrorCode(Integer.MAX_VALUE);
            	respuesta.setErrorMessage(e2.getMessage());
        	}
        }
		return respuesta;
	}

	/**
	 * Sets a status from two facts: whether the send date has passed and whether any recipient has
	 * a null or empty address. Past with complete emails gives 1, past with a gap 3, future with
	 * complete emails 0, future with a gap 2. An empty list counts as complete.
	 */
	private static RecmemberModel obtenerStatusRecmember(RecmemberModel recmember) {
		boolean faltaMail = false;
		if (recmember.getEmails() != null)
		{
			for (EmailModel email : recmember.getEmails())
			{
				if (email.getMail() == null || email.getMail().equals(""))
				{
					faltaMail = true;
					break;
				}
			}
		}
		// Compares milliseconds with milliseconds, which is why callers scale the server dates
		// first; a send date equal to now counts as not yet past.
		if (new Date().getTime() > recmember.getRecmemberSendDate())
		{
			if (faltaMail)
			{
				recmember.setRecmemberStatus(3);
			}else {
				recmember.setRecmemberStatus(1);
			}
		}else
		{
			if (faltaMail)
			{
				recmember.setRecmemberStatus(2);
			}else {
				recmember.setRecmemberStatus(0);
			}
		}
		return recmember;
	}


	/**
	 * Keeps only recmembers with status 2, that is, not yet sent and with at least one empty
	 * address, removing the others in place from getRecmembers' list.
	 */
	public static GetRecmembersResponseModel getPendingRecmembers(String token, Integer userId, Context activity) throws Exception {

		GetRecmembersResponseModel respuesta = getRecmembers(token, userId, activity);
		if(respuesta!=null){
			if(respuesta.getRecmembers()!=null){
				for(int i=0;i<respuesta.getRecmembers().size();i++){
					// i steps back after each removal because remove shifts the next element into
					// slot i. Example: statuses 0, 2, 1: i=0 removes 0, i returns to 0 and keeps
					// the 2, i=1 removes the 1, leaving just the 2.
					if(respuesta.getRecmembers().get(i).getRecmemberStatus()!=2){
						respuesta.getRecmembers().remove(i);
						i--;
					}
				}
			}
		}
		return respuesta;

	}

    /**
     * Changes the send date of recmemberId and returns the updated recmember from the reply;
     * recmemberSendDate is sent as given, while the dates read back are multiplied by 1000.
     */
    public static SetSendDateResponseModel setSendDate(String token, Integer userId, Long recmemberId, Long recmemberSendDate, Activity activity) throws Exception
    {
    	String login = "{\t\t\t\t\t\t\t\t\t\t\t\t                \"token\":\""+ token +
    			"\",    \t\t\t                    \"user_id\":" + userId + 
    			",                                    \"recmember_id\":" + recmemberId + 
    			",                          \"recmember_send_date\":" + recmemberSendDate + "            }\t\t\t\t\t\t\t\t\t\t\t\t              ";
		JSONObject json = new JSONObject(login);

		String resultado;

		Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + json.toString());
		
		resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/Recmember/SetSendDate/", activity, json);
	
		Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + json.toString());
		
		SetSendDateResponseModel respuesta = new SetSendDateResponseModel();
		
		JSONObject jsonRespuesta = new JSONObject(resultado);
		
        try { // establecer an error_code.
        	respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
        	respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) { 
        	try{ //recmember.
				JSONObject jsonRecmember = jsonRespuesta.getJSONObject("recmember");
				RecmemberModel recmember = new RecmemberModel();
				recmember.setRecmemberId(jsonRecmember.getLong("recmember_id"));
				recmember.setRecmemberTitle(jsonRecmember.getString("recmember_title"));
				// Unlike getRecmembers, the status comes from the server's recmember_status rather
				// than obtenerStatusRecmember, and the video is its own recmember_video key
				// instead of being split from the image.
				recmember.setRecmemberStatus(jsonRecmember.getInt("recmember_status"));
				recmember.setRecmemberCreationDate(jsonRecmember.getLong("recmember_creation_date") * 1000);
				recmember.setRecmemberSendDate(jsonRecmember.getLong("recmember_send_date") * 1000);
				recmember.setRecmemberText(jsonRecmember.getString("recmember_text"));
				recmember.setRecmemberLocationLatitude(jsonRecmember.getDouble("recmember_location_latitude"));
				recmember.setRecmemberLocationLongitude(jsonRecmember.getDouble("recmember_location_longitude"));
				recmember.setRecmemberIsFoto(jsonRecmember.getInt("recmember_isPhoto"));
				recmember.setRecmemberImage(jsonRecmember.getString("recmember_image"));
				recmember.setRecmemberVideo(jsonRecmember.getString("recmember_video"));
				
				// As in getRecmembers, a missing or malformed email list is skipped without
				// marking an error.
				try
				{
					JSONArray jsonArrayEmails = jsonRecmember.getJSONArray("recmember_emails");
					if (jsonArrayEmails != null)
					{
						for (int j = 0; j < jsonArrayEmails.length(); j++)
						{
							EmailModel emailModel = new EmailModel();
							emailModel.setName(jsonArrayEmails.getJSONObject(j).getString("name"));
							emailModel.setMail(jsonArrayEmails.getJSONObject(j).getString("mail"));
							recmember.getEmails().add(emailModel);
						}
					}
				} catch (JSONException e2)
				{
				}
				
				
				respuesta.setRecmember(recmember);
        	}catch(JSONException e2){
        		//error
        		e2.printStackTrace(); 
            	respuesta.setErrorCode(Integer.MAX_VALUE);
            	respuesta.setErrorMessage(e2.getMessage());
        	}
        }
		return respuesta;
	}
    
    
    /**
     * Replaces the recipient list of recmemberId and reads back the updated recmember in the same
     * shape as setSendDate, returning it in a SetSendDateResponseModel.
     */
    public static SetSendDateResponseModel setEmailRecmember(String token, Long recmemberId, List<EmailModel> mails, Activity activity) throws Exception
    {
    	String login = "{\t\t\t\t\t\t\t\t\t\t\t\t                \"token\":\""+ token +
    			"\",    \t\t\t                    \"recmember_id\":" + recmemberId + 
    			",                          \"recmember_emails\":[                                       ";
    	// A null list sends an empty array, the same as an empty list.
    	if (mails != null)
    	{
    		String stringMails = "";
    		for (int i=0;i<mails.size();i++)
    		{
    			// Each entry is built with a leading comma and names and addresses pass through
    			// JSONObject.quote. Example: two emails give ,{A},{B} before the trim below and
    			// {A},{B} after it.
    			stringMails = stringMails + ",{\"name\": " + JSONObject.quote(mails.get(i).getName()) + ", \"mail\": " + JSONObject.quote(mails.get(i).getMail()) + "}";
    		}

    		if (!stringMails.equals("")) {
                // replaceFirst takes a regular expression, but a single comma matches literally,
                // and since every fragment starts with a comma only the leading one is removed.
                stringMails = stringMails.replaceFirst(",", "");
            }
    		login = login + stringMails;
    	}
    	login = login + "  ]                                                 }\t\t\t\t\t\t\t\t\t\t\t\t              ";
		JSONObject json = new JSONObject(login);

		String resultado;

		Log.d(HttpDAO.class.getName(), "ENVIANDO JSON: " + json.toString());
		
		resultado = postHttp(RecmemberConstants.SERVIDOR + "/api/v1.0/Recmember/SetEmailRecmember/", activity, json);
	
		Log.d(HttpDAO.class.getName(), "RECIBIENDO JSON: " + json.toString());
		
		SetSendDateResponseModel respuesta = new SetSendDateResponseModel();
		
		JSONObject jsonRespuesta = new JSONObject(resultado);
		
        try { // establecer an error_code.
        	respuesta.setErrorCode(jsonRespuesta.getInt("error_code"));
        	respuesta.setErrorMessage(jsonRespuesta.getString("error_message"));
        } catch (JSONException e) { 
        	try{ //recmember.
				JSONObject jsonRecmember = jsonRespuesta.getJSONObject("recmember");
				RecmemberModel recmember = new RecmemberModel();
				recmember.setRecmemberId(jsonRecmember.getLong("recmember_id"));
				recmember.setRecmemberTitle(jsonRecmember.getString("recmember_title"));
				// Status is taken from the reply, as in setSendDate, not recomputed locally.
				recmember.setRecmemberStatus(jsonRecmember.getInt("recmember_status"));
				recmember.setRecmemberCreationDate(jsonRecmember.getLong("recmember_creation_date") * 1000);
				recmember.setRecmemberSendDate(jsonRecmember.getLong("recmember_send_date") * 1000);
				recmember.setRecmemberText(jsonRecmember.getString("recmember_text"));
				recmember.setRecmemberLocationLatitude(jsonRecmember.getDouble("recmember_location_latitude"));
				recmember.setRecmemberLocationLongitude(jsonRecmember.getDouble("recmember_location_longitude"));
				recmember.setRecmemberIsFoto(jsonRecmember.getInt("recmember_isPhoto"));
				recmember.setRecmemberImage(jsonRecmember.getString("recmember_image"));
				recmember.setRecmemberVideo(jsonRecmember.getString("recmember_video"));
				
				try
				{
					JSONArray jsonArrayEmails = jsonRecmember.getJSONArray("recmember_emails");
					if (jsonArrayEmails != null)
					{
						for (int j = 0; j < jsonArrayEmails.length(); j++)
						{
							EmailModel emailModel = new EmailModel();
							emailModel.setName(jsonArrayEmails.getJSONObject(j).getString("name"));
							emailModel.setMail(jsonArrayEmails.getJSONObject(j).getString("mail"));
							recmember.getEmails().add(emailModel);
						}
					}
				} catch (JSONException e2)
				{
				}
				
				respuesta.setRecmember(recmember);
        	}catch(JSONException e2){
        		//error
        		e2.printStackTrace(); 
            	respuesta.setErrorCode(Integer.MAX_VALUE);
            	respuesta.setErrorMessage(e2.getMessage());
        	}
        }
		return respuesta;
	}
    

	

    
    /**
     * Closes the connection manager and clears the client under the same lock as postHttp, so it
     * cannot run in the middle of a request; the next postHttp builds a new client with an empty
     * cookie store.
     */
    public static void shutdown()
    {
    	synchronized (HttpDAO.class) {
    		if (httpclient != null) {
    			// The null check guards the manager call; the client is cleared either way.
    			if (httpclient.getConnectionManager() != null) {
    				httpclient.getConnectionManager().shutdown();
    			}
    			httpclient = null;
    		}
		}


    }
}
