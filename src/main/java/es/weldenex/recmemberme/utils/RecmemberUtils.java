/*
 * Static helpers for user state kept in the "USER_PREFS" preferences: premium flag, user id, video
 * package counter and the copy setting. Other helpers start the Play billing inventory query, copy
 * recorded files and announce them to the media scanner, and build a hashed request token. The
 * rest convert recipient lists to and from a single string, validate email addresses and append
 * debug log entries.
 */
package es.weldenex.recmemberme.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;

import es.weldenex.recmemberme.constants.RecmemberConstants;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.models.EmailModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class RecmemberUtils {


	/**
	 * Returns 0 when no counter has been stored yet.
	 */
	public static int getContadorPaqueteVideos(Context context){
		SharedPreferences settings = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		int contador = settings.getInt("CONTADOR_PAQUETE_VIDEOS", 0);

		return contador;
	}

	/**
	 * The result is asynchronous: the inventory query starts only after setup succeeds, so on
	 * setup failure the caller's listener is never invoked and the problem is only logged.
	 */
	public static void isPremiumInGooglePlay(Context context, final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
		final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		final IabHelper iabHelper = new IabHelper(context, base64EncodedPublicKey);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("BILLING", "Problem setting up In-app Billing: " + result);
				} else {
					// Hooray, IAB is fully set up!
					iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
				}
			}
		});		
	}

	/**
	 * Stored as int 1 or 0 rather than boolean, matching what isPremiumInApp reads; commit writes
	 * synchronously before returning.
	 */
	public static void setPremiumInApp(Context context, boolean premium) {
		SharedPreferences settings = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (premium) {
			editor.putInt("PREMIUM", 1);
		} else {
			editor.putInt("PREMIUM", 0);
		}
		editor.commit();
	}
	
	/**
	 * Returns -1 when no user id has been saved.
	 */
	public static int getUserIdInApp(Context context) {
		SharedPreferences settings = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		int userId = settings.getInt("USER_ID", -1);
		return userId;
	}

	public static int isPremiumInApp(Context context) {
		SharedPreferences settings = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		int premium = settings.getInt("PREMIUM", 0);
		return premium;
	}

	/**
	 * The copy runs only while the DONT_SAVE_COPY key is absent; any stored value, even empty,
	 * skips it. FileOutputStream overwrites an existing dst.
	 */
	public static void copyFileIfNecessary(File src, File dst, Context context) throws IOException {

		SharedPreferences settings = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		String saveCopy = settings.getString("DONT_SAVE_COPY", null);
		if (saveCopy == null) {
			InputStream in = new FileInputStream(src);
			dst.createNewFile();
			OutputStream out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			//Avisamos a la Gallery que hemos añadido un nuevo video
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(dst));
			// The scan broadcast makes the media scanner index dst so it appears in the gallery.
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Joins timestamp, secret key and API key with underscores, then hashes them with SHA-1. The
	 * 20-byte digest becomes 28 Base64 characters ending in one '=', without line breaks.
	 * URL-encoding then escapes '+', '/' and '=', for example '=' becomes %3D.
	 */
	public static String timestamp2token(String timestamp) throws Exception {
		String secretKey = "YOUR_SECRET_KEY";
		String apiKey = "YOUR_API_KEY";
		String cadena = timestamp + "_" + secretKey + "_" + apiKey;
		byte sha1hash[] = SHA1(cadena);
		return URLEncoder.encode(new String(Base64.encode(sha1hash, Base64.NO_WRAP), "UTF-8"), "UTF-8");
	}

	/**
	 * Feeds the digest text.length() bytes of the UTF-8 encoding, which covers the whole string
	 * for ASCII input.
	 */
	private static byte[] SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		md.update(text.getBytes("UTF-8"), 0, text.length());
		byte[] sha1hash = md.digest();
		return sha1hash;
	}

	public static List<EmailModel> string2Destinatarios(String stringDestinatarios){
		List<EmailModel> destinatarios = new ArrayList<EmailModel>();
		if(stringDestinatarios != null && !stringDestinatarios.equals("")){
			String[] strings = stringDestinatarios.split(";");
			for(String destinatario : strings){
				EmailModel emailModel = new EmailModel();
				//Caso texto#mail
				if(destinatario.contains("#") && destinatario.split("#").length>1){
					emailModel.setName(destinatario.split("#")[0]);
					emailModel.setMail(destinatario.split("#")[1]);
				}
				//Caso texto
				else{
					emailModel.setName(destinatario.replace("#",""));
				}
				destinatarios.add(emailModel);
			}
		}
		return destinatarios;
	}

	public static String destinatarios2String(List<EmailModel> destinatarios){

		String stringDestinatarios = "";

		if(destinatarios != null){
			for(EmailModel email : destinatarios){
				stringDestinatarios += ";" + email.getName();
				if(email.getMail() != null && !email.getMail().equals("")){
					stringDestinatarios += "#"+email.getMail();
				}
			}
			// Every entry is prefixed with ';', so only the first separator is dropped.
			if(stringDestinatarios.startsWith(";")){
				stringDestinatarios = stringDestinatarios.replaceFirst(";", "");
			}
		}

		return stringDestinatarios;

	}

	public static boolean validarEmail(String email){
		//Patrón para validar el email
		Log.d("VALIDANDO", "->"+email+"<-");
		Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Acts only when DEPURANDO is set, appending a separator line, a timestamp, the method name
	 * and the result to recmember.txt in the external storage root. If the root is not writable,
	 * nothing is written.
	 */
	public static void escribirLog(String resultado, String nombreMetodo){

		if(RecmemberConstants.DEPURANDO){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",Locale.US);

			try {
				File root = Environment.getExternalStorageDirectory();
				if (root.canWrite()){
					File gpxfile = new File(root, "recmember.txt");
					FileWriter gpxwriter = new FileWriter(gpxfile, true);
					BufferedWriter out = new BufferedWriter(gpxwriter); 
					out.write("\n**************************************************\n" +  sdf.format(new Date()) +" " + nombreMetodo + " " + resultado);
					out.close();
				}
			} catch (IOException e) {
				Log.e(HttpDAO.class.getName(), "No se pudo escribir el archivo " + e.getMessage());
			}
		}
	}
}
