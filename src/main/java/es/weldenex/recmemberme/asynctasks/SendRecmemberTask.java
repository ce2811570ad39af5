/*
 * Uploads a record's image, optional video and JSON metadata to a server as one multipart POST on
 * a background thread, showing the upload percentage on screen. onPreExecute shows the progress
 * views and hides the send button. doInBackground first fetches the server time to derive a token,
 * builds the JSON, writes the multipart body to a temporary file so its exact length is known,
 * then streams it with up to ten attempts on I/O errors. The integer result and the parsed reply
 * kept in resultado decide what onPostExecute does: on failure it shows an error toast and
 * restores the send button; on success it plays the sent animation, deletes the draft, consumes
 * purchases and saves video counters.
 */
package es.weldenex.recmemberme.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.activities.RecmemberEnviarActivity;
import es.weldenex.recmemberme.application.RecmemberApplication;
import es.weldenex.recmemberme.constants.RecmemberConstants;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.daos.RecmemberDBDAO;
import es.weldenex.recmemberme.models.GetTimeResponseModel;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.models.SendRecmemberResponseModel;
import es.weldenex.recmemberme.utils.EstadisticasUtils;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRecmemberTask extends AsyncTask<String, Integer, Integer> {

	/**
	 * Result codes returned by doInBackground and matched in onPostExecute; ERROR_GET_TIME
	 * separates a failed time lookup from failures of the upload itself.
	 */
	private static final int ERROR_NINGUNO = 0;
	private static final int ERROR = 1;
	private static final int ERROR_GET_TIME = 2;
	
	private IabHelper iabHelper;
	/**
	 * When true at construction, onPostExecute queries the inventory and consumes the matching
	 * purchase; the inventory callback overwrites this field with what the inventory reports.
	 */
	private boolean heComprado;
	private boolean heCompradoVideo;
	private RecmemberModel recmemberModel;
	private RelativeLayout layoutEnviarLayout;
	private Button buttonHome;
	private TextView textSubido;
	private View layoutEnviado;
	private View layoutProgress;
	private View layoutShare;
	private View buttonEnviar;
	/**
	 * Saved to shared preferences together with fechaVideos, only after a successful send that
	 * included a video.
	 */
	private int contadorVideos;
	private long fechaVideos;
	private ProgressBar progressBar;
	/**
	 * Local database id of the draft to delete after success; values below zero mean there is no
	 * draft.
	 */
	private long idDraft;
	private String archivoImagen;
	private String archivoVideo;
	/**
	 * Last published percentage; the upload loop publishes only when the integer percentage
	 * changes, so a large file does not flood the UI thread.
	 */
	private int myProgress;
	private Long userId;
	private Activity activity;
	private int idTemplate;
	/**
	 * Filled from the server reply in doInBackground and read in onPostExecute; stays null when
	 * the time lookup fails or an exception occurs before the reply is parsed.
	 */
	private SendRecmemberResponseModel resultado;
	/**
	 * Kept so onPostExecute can show the server's error code and message when the time lookup
	 * returned one.
	 */
	private GetTimeResponseModel getTimeResponseModel;
	
	/**
	 * Only stores references and validates nothing. A null video path means a photo-only upload,
	 * and a null layoutEnviado makes onPostExecute show a toast with the new record id instead of
	 * the sent animation.
	 */
	public SendRecmemberTask(Activity newActivity, Long newUserId, RecmemberModel newRecmemberModel, String newArchivoImagen, 
			String newArchivoVideo, View newLayoutEnviado, Button newButtonHome, 
			ProgressBar newProgressBar, View newLayoutProgress, View newLayoutShare,
			View newButtonEnviar, boolean newHeComprado, int newIdTemplate, IabHelper newIabHelper,
			TextView newTextSubido, boolean newHeCompradoVideo, int newContadorVideos, long newFechaVideos, 
			RelativeLayout newLayoutEnviarLayout, long newIdDraft){
		this.activity = newActivity;
		this.userId = newUserId;
		this.recmemberModel = newRecmemberModel;
		this.archivoImagen = newArchivoImagen;
		this.archivoVideo = newArchivoVideo;
		this.getTimeResponseModel = null;
		this.resultado = null;
		this.layoutEnviado = newLayoutEnviado;
		this.progressBar = newProgressBar;
		this.layoutProgress = newLayoutProgress;
		this.layoutShare = newLayoutShare;
		this.buttonEnviar = newButtonEnviar;
		this.heComprado = newHeComprado;
		this.idTemplate = newIdTemplate;
		this.heCompradoVideo = newHeCompradoVideo;
		this.iabHelper = newIabHelper;
		this.buttonHome = newButtonHome;
		this.textSubido = newTextSubido;
		this.contadorVideos = newContadorVideos;
		this.fechaVideos = newFechaVideos;
		this.layoutEnviarLayout = newLayoutEnviarLayout;
		this.idDraft = newIdDraft;
	}
	
	/**
	 * The private no-argument constructor keeps callers from creating a task without its views and
	 * data.
	 */
	private SendRecmemberTask(){}

	@Override
	protected void onPreExecute() {
		((RecmemberApplication)this.activity.getApplication()).setAccion(null);
		myProgress = 0;
		this.progressBar.setSecondaryProgress(0);

		if (this.progressBar != null){
			this.progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		// The send button stays hidden while the upload runs; onPostExecute shows it again on
		// every failure path that resets the views.
		if (this.layoutProgress != null){
			this.layoutProgress.setVisibility(ProgressBar.VISIBLE);
		}
		if (this.layoutShare != null){
			this.layoutShare.setVisibility(ProgressBar.VISIBLE);
		}
		if (this.buttonEnviar != null){
			this.buttonEnviar.setVisibility(ProgressBar.INVISIBLE);
		}
	}

	@Override
	protected Integer doInBackground(String... parametros) {
		// Publishing 0% before the network call makes the percentage text start at 0% rather than
		// keep an earlier value.
		myProgress = 0; 
		publishProgress(myProgress);
		Integer error = ERROR_NINGUNO;
		try {
			// The token sent with the upload is derived from the server time, so any exception
			// here ends the task with ERROR_GET_TIME and leaves resultado null.
			this.getTimeResponseModel = HttpDAO.getTime(this.activity);
		}
		catch(Exception ex){
			ex.printStackTrace();
			error = ERROR_GET_TIME;
			return error;
		}
		// A reply that carries an error code or no time also counts as a time failure;
		// onPostExecute then shows the server's code and message if one was set.
		if ((this.getTimeResponseModel == null) || (this.getTimeResponseModel.getErrorCode() != null) || (this.getTimeResponseModel.getCurrentTime() == null)){
			error = ERROR_GET_TIME;
			return error;
		}
		else { 
			try {
				String token = RecmemberUtils.timestamp2token(this.getTimeResponseModel.getCurrentTime().toString());
				String strTitle = null;
				if (this.recmemberModel.getRecmemberTitle() != null){
					// Backslashes and double quotes are escaped because the title is pasted into a
					// JSON string literal. A null title is written as the literal text null inside quotes.
					strTitle = this.recmemberModel.getRecmemberTitle().replace("\\", "\\\\").replaceAll("\"", "\\\\\"");
				}
				String strText = null;
				if (this.recmemberModel.getRecmemberText() != null){
					strText = this.recmemberModel.getRecmemberText().replace("\\", "\\\\").replaceAll("\"", "\\\\\"");						
				}
				// Unlike the title and text, the latitude, longitude, photo flag and user id go in
				// unquoted, so their string forms must be valid JSON values. The tabs and spaces
				// between members are whitespace the parser skips. The date values use integer
				// division by 1000, which drops the last three digits, for example 1500000000123
				// becomes 1500000000.
				String login = "{  " +
						"  \"user_language\":\"" + Locale.getDefault().getLanguage() + "\"," +
						"  \"os\":\"a\"," +
						"\t\t\t\t\t\t\t\t                                                        " +
						"  \"idtemplate\":" + this.idTemplate + "," +															
						"                                                               " +
						"  \"token\":\"" + token + "\"," +							
						"                  \t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
						"  \"user_id\":" + this.userId + "," +																
						"                    \t\t\t\t\t\t\t\t\t\t\t\t\t" +
						"  \"recmember\": {                              \t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
						"    \"recmember_title\":\"" + strTitle + "\"," +											
						"\t\t\t\t\t\t\t\t" +
						"    \"recmember_creation_date\":" + (this.recmemberModel.getRecmemberCreationDate() / 1000) + "," +									
						"\t" +
						"    \"recmember_send_date\":" + (this.recmemberModel.getRecmemberSendDate() / 1000) + "," +											
						"\t\t\t" +
						"    \"recmember_text\":\"" + strText + "\"," +												
						"\t\t\t\t\t\t\t\t\t" +
						"    \"recmember_location_latitude\":" + this.recmemberModel.getRecmemberLocationLatitude() + "," +								
						"\t\t\t\t" +
						"    \"recmember_location_longitude\":" + this.recmemberModel.getRecmemberLocationLongitude() + "," +								
						"\t\t\t" +
						"    \"recmember_isPhoto\":" + this.recmemberModel.getRecmemberIsFoto() + "," +																
						"\t\t\t\t\t\t\t\t\t" +
						"    \"recmember_emails\":[\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" ;
				// Each recipient becomes an object prefixed with a comma, and JSONObject.quote
				// escapes the name and mail. The mail key is left out when the mail is null. Two
				// recipients give ",{...},{...}", and replaceFirst removes only the leading comma.
				// A null or empty list appends nothing, so the array is sent empty.
				if (this.recmemberModel.getEmails() != null){
					String stringMails = "";
					for (int i = 0; i < this.recmemberModel.getEmails().size(); i++){
						stringMails = stringMails + ",{\"name\": " + JSONObject.quote(this.recmemberModel.getEmails().get(i).getName());
						if (this.recmemberModel.getEmails().get(i).getMail() != null){
							stringMails = stringMails + ", \"mail\": " + JSONObject.quote(this.recmemberModel.getEmails().get(i).getMail());
						}
						stringMails = stringMails + "}";
					}
					if (!stringMails.equals("")){
						stringMails = stringMails.replaceFirst(",", "");
					} 
					login = login + stringMails;
				}
				// Closes the recipients array, the recmember object and the outer object, in that
				// order.
				login = login + "    ]\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t      " +																
						"}                                             " +							
						"\t\t\t\t\t\t\t\t\t\t\t\t}                                               " +
						"\t\t\t\t\t\t\t\t\t\t\t\t";
				// Parsing the concatenated text rejects malformed JSON early; a JSONException here
				// reaches the outer catch and the task returns ERROR before any network call.
				JSONObject jsonLogin = new JSONObject(login);
				String resultadoMultipost = null;
				HttpURLConnection conn = null;
				OutputStream os = null;
				FileOutputStream fos = null;
				BufferedReader reader = null;
				FileInputStream peticion = null;
				InputStream is = null;
				InputStreamReader isr = null;
				File outputFile = null;
				final int MAX_NUM_INTENTOS = 10;
				int intentos = 0;
				boolean exito = false;
				// The loop repeats only when an IOException escapes the body. A completed exchange
				// sets exito even when the status is not 200, so server error replies are not
				// retried.
				while(!exito && (intentos < MAX_NUM_INTENTOS)){
					intentos++;
					try{
						// The entity is rebuilt from the file paths on every attempt, so each
						// attempt writes a complete body.
						MultipartEntity multPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						// The image part is always added, so archivoImagen must be a readable
						// path. A null path makes new File throw NullPointerException, which is
						// not an IOException and ends in the outer catch with ERROR.
						FileBody fb = new FileBody(new File(this.archivoImagen), this.archivoImagen, "image/jpeg", null);
						multPartEntity.addPart("source", fb);
						if ((this.archivoVideo != null)){
							FileBody fbv = new FileBody(new File(this.archivoVideo), this.archivoVideo, "video/mp4", null);
							multPartEntity.addPart("sourceVideo", fbv);						
						}
						Charset chars = Charset.forName("UTF-8");
						// The JSON is reserialized by JSONObject.toString and sent as the UTF-8
						// text part JSONData.
						StringBody sb = new StringBody(jsonLogin.toString(), chars);
						multPartEntity.addPart("JSONData", sb);			
						URL url = new URL(RecmemberConstants.SERVIDOR_ENVIO + "/api/v1.0/Recmember/SendRecmember/");
						// Only the cast differs between https and http; both connections are set
						// up and used the same way afterwards.
						if (url.getProtocol().equals("https")){
							conn = (HttpsURLConnection) url.openConnection();
						}
						else {
							conn = (HttpURLConnection) url.openConnection();
						}

						// A timeout of zero means no limit, so connecting and reading the reply
						// can wait indefinitely.
						conn.setReadTimeout(0);
						conn.setConnectTimeout(0);
						conn.setRequestMethod("POST");
						conn.setUseCaches(false);
						conn.setDefaultUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("Cache-Control", "no-cache");
						// The entity's content type carries the multipart boundary the server
						// needs to split the parts.
						conn.addRequestProperty(multPartEntity.getContentType().getName(), multPartEntity.getContentType().getValue());
						// La petición se vuelca a un fichero temporal para conocer su tamaño total
						File outputDir = this.activity.getCacheDir();
						// The file is created fresh on every attempt and deleted in the finally
						// block, whether the attempt succeeds or fails.
						outputFile = File.createTempFile("multipost", "tmp", outputDir);
						fos = new FileOutputStream(outputFile);
	

						multPartEntity.writeTo(fos);
						multPartEntity.consumeContent();
						fos.close();
						fos = null;
						System.gc();
						peticion = new FileInputStream(outputFile);
						// For a file stream available() gives the bytes left to read, which here
						// is the whole body. Fixed-length mode sends that as the Content-Length
						// and streams the body without buffering it in memory. It must be set
						// before getOutputStream.
						int tamanyoTotal = peticion.available();
						conn.setFixedLengthStreamingMode(tamanyoTotal);
						os = conn.getOutputStream();
   						conn.connect();
   						//Enviar
   						int TAMANYO_BUFFER = 8;
   						int u = 0;
   						int tempProgress = 0;
   						int intervaloTemporal = TAMANYO_BUFFER;
   						// Writes eight bytes per pass and shortens the last chunk. With 20 bytes:
   						// u=0 writes bytes 0 to 7, u=1 writes 8 to 15, and at u=2 the end would be
   						// 24, which is past 20, so only 20-16=4 bytes are written. The loop then
   						// stops because 24 is not below 20.
   						while ((u * TAMANYO_BUFFER) < tamanyoTotal){
   							if (((u + 1) * TAMANYO_BUFFER) > tamanyoTotal){
   								intervaloTemporal = tamanyoTotal - (u * TAMANYO_BUFFER);
   							}
   							byte[] buffer = new byte[intervaloTemporal];
   							peticion.read(buffer);
   							os.write(buffer);
   							// The long cast keeps u*8*100 from overflowing int once the body
   							// exceeds about 2.6 MB. Progress counts the bytes sent before this
   							// chunk, so the last value stays below 100; for 20 bytes it is
   							// 16*100/20=80.
   							tempProgress = (int) ((long) u * TAMANYO_BUFFER * 100 / tamanyoTotal);
							if(tempProgress != myProgress){
								myProgress = tempProgress;
								publishProgress(myProgress);
   							}
   							u++;
   						}
   						peticion.close();
   						peticion = null; 

   						// Only a 200 reply is read. Any other status is logged and reported with
   						// its code and leaves resultadoMultipost null.
   						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){ //Correcto
   							StringBuilder response = new StringBuilder();
   							try{
   								is = conn.getInputStream();
   								isr = new InputStreamReader(is);
   								reader = new BufferedReader(isr);
   								String line;
   								while ((line = reader.readLine()) != null) {
   									response.append(line);
   								}
   							}
   							catch (IOException e) { 
   								e.printStackTrace();
   							}
   							finally{ 
   								if(isr != null){
   									isr.close();
   									isr = null;
   								}
   								if(reader != null){
   									reader.close();
   									reader = null;
   								}
   								if(is != null){
   									is.close();
   									is = null;
   								}
   							}
   							resultadoMultipost = response.toString();	
   						}
   						else{
   							RecmemberUtils.escribirLog("Error HTTP: " + conn.getResponseCode(), HttpDAO.class.getName());
   							Log.d(HttpDAO.class.getName(), "Error HTTP: " + conn.getResponseCode());
   							EstadisticasUtils.enviarErrorInternet(this.activity, conn.getResponseCode(), "");
   						}
   						if(os != null){
   							os.close();
   							os = null;
   						}
   						if(conn != null){
   							conn.disconnect();
   							conn = null;
   						}
   						// Solo se reintenta ante errores de E/S
   						exito = true;
					}
					catch (IOException ioEx){
						// Each I/O failure is logged and reported with code 0, then retried at
						// once without delay. On the tenth failure the bar is reset to 0 and ERROR
						// is returned.
						RecmemberUtils.escribirLog("Error HTTP: 0", HttpDAO.class.getName());
						Log.d(HttpDAO.class.getName(), "Error HTTP: 0 " + ioEx.getMessage());
						EstadisticasUtils.enviarErrorInternet(this.activity, 0, ioEx.getMessage());
						if (intentos >= MAX_NUM_INTENTOS){
							myProgress = 0;
							publishProgress(myProgress);
							ioEx.printStackTrace();
							error = ERROR;
							return error;
						}
					}
					finally{
						// This block runs after every attempt, including the return paths. It
						// closes whatever is still open, disconnects and deletes the temporary
						// file. Close errors are ignored so that one failing close does not skip
						// the rest.
						if(isr != null){
							try{
								isr.close(); 
							}
							catch (Exception e){}
							isr = null;
						}
						if(reader != null){
							try{
								reader.close(); 
							}
							catch (Exception e){}
							reader = null;
						}
						if(is != null) {
							try{
								is.close(); 
							}
							catch (Exception e){}
							is = null;
						}
						if(os != null) {
							try{
								os.close(); 
							}
							catch (Exception e){}
							os = null;
						}
						if(peticion != null){
							try{
								peticion.close();
							}
							catch (Exception e){}
							peticion = null;
						}
						if(fos != null){
							try{
								fos.close();
							}
							catch (Exception e){}
							fos = null;
						}
						if(conn != null){
							try{
								conn.disconnect();
							}
							catch (Exception e){}
							conn = null;
						}
						if(outputFile != null){
							outputFile.delete();
							outputFile = null;
						}
					}
				}
				RecmemberUtils.escribirLog(resultadoMultipost, "sendRecmember");
				this.resultado = new SendRecmemberResponseModel();						
				// A reply that is not a JSON object throws here and reaches the outer catch. The
				// task then returns ERROR with resultado created but without an image.
				JSONObject jsonRespuesta = new JSONObject(resultadoMultipost);

				// The error path is taken only when both error_code and error_message are present.
				// If error_code is missing, getInt throws and parsing moves on to the success
				// fields. If only error_message is missing, the code is still stored, and
				// onPostExecute treats a positive code as a failure.
				try {
					this.resultado.setErrorCode(jsonRespuesta.getInt("error_code"));
					this.resultado.setErrorMessage(jsonRespuesta.getString("error_message"));
					error = ERROR;
					return error;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Success needs both recmember_id and recmember_image. If either is missing,
				// Integer.MAX_VALUE is stored as the error code while the returned value stays
				// ERROR_NINGUNO, and onPostExecute detects the failure through the code.
				try {
					this.resultado.setRecmemberId(jsonRespuesta.getLong("recmember_id"));
					this.resultado.setImage(jsonRespuesta.getString("recmember_image"));
				} catch (JSONException e) {						
					e.printStackTrace();
					this.resultado.setErrorCode(Integer.MAX_VALUE);
					this.resultado.setErrorMessage(e.getMessage());
					return error;
				}
				
			} 
			catch(Exception ex){
				ex.printStackTrace();
				error = ERROR;
			}
		}
		return error;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// When the server answered the time request with an error code, only a toast is shown and
		// the progress views stay as they are. Otherwise the views go back to their state before
		// sending.
		if (result == ERROR_GET_TIME){
			if ((this.getTimeResponseModel != null) && (this.getTimeResponseModel.getErrorCode() != null)){
				Toast.makeText(this.activity, "Error code: " + this.getTimeResponseModel.getErrorCode() + " Error: " + this.getTimeResponseModel.getErrorMessage(), Toast.LENGTH_LONG).show();				
			}
			else{
				Toast.makeText(this.activity, R.string.menu_connection_error, Toast.LENGTH_LONG).show();
				if (this.progressBar != null){
					this.progressBar.setVisibility(ProgressBar.INVISIBLE);
				}

				if (this.layoutProgress != null){
					this.layoutProgress.setVisibility(ProgressBar.INVISIBLE);
				}
				if (this.layoutShare != null){
					this.layoutShare.setVisibility(ProgressBar.INVISIBLE);
				}
				if (this.buttonEnviar != null){
					this.buttonEnviar.setVisibility(ProgressBar.VISIBLE);
				}
			}
		}
		else {
			// && binds tighter than ||, so the last two tests form one condition: a non-null code
			// greater than zero. A null or empty image also counts as a failure.
			if ((result == ERROR)||(this.resultado.getImage() == null)||this.resultado.getImage().equals("")||(this.resultado.getErrorCode() != null) && (this.resultado.getErrorCode() > 0)){
				if (this.resultado == null){
					Toast.makeText(this.activity, R.string.menu_connection_error, Toast.LENGTH_LONG).show();
				}
				else if ((this.resultado.getErrorCode() != null) && ((this.resultado.getErrorCode() == 158) || (this.resultado.getErrorCode() == Integer.MAX_VALUE))){
					Toast.makeText(this.activity, R.string.sended_time_out, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this.activity, R.string.menu_connection_error, Toast.LENGTH_LONG).show();
				}
				// A null layoutEnviado means there is no sent screen, so the record id is shown in
				// a toast instead.
				if (this.layoutEnviado != null){
					this.layoutEnviado.setVisibility(View.INVISIBLE);
					this.buttonHome.setVisibility(View.INVISIBLE);
				} else if (this.resultado != null){
					Toast.makeText(this.activity, "Resultado: " + this.resultado.getRecmemberId(), Toast.LENGTH_LONG).show();
				}
				if (this.progressBar != null){
					this.progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
				if (this.layoutProgress != null){
					this.layoutProgress.setVisibility(ProgressBar.INVISIBLE);
				}
				if (this.layoutShare != null){
					this.layoutShare.setVisibility(ProgressBar.INVISIBLE);
				}
				if (this.buttonEnviar != null){
					this.buttonEnviar.setVisibility(ProgressBar.VISIBLE);
				}
			}
			else {
				if (result == ERROR_NINGUNO){
					if (this.resultado != null){
						if (this.layoutEnviado != null){
							this.animarMatasellos(this.layoutEnviado.getContext().getApplicationContext());
							this.buttonHome.setVisibility(View.VISIBLE);
							Toast.makeText(this.activity, R.string.sended_sent_ok, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(this.activity, "Resultado: " + this.resultado.getRecmemberId(), Toast.LENGTH_LONG).show();
						}
						if (this.progressBar != null){
							this.progressBar.setVisibility(ProgressBar.INVISIBLE);
						}
						if (this.layoutProgress != null){
							this.layoutProgress.setVisibility(ProgressBar.INVISIBLE);
						}
						// The cast requires the activity to be a RecmemberEnviarActivity whenever
						// layoutShare is set. The draft is deleted only inside this branch, so
						// without layoutShare it is kept.
						if (this.layoutShare != null){
							this.layoutShare.setVisibility(ProgressBar.VISIBLE);
							((RecmemberEnviarActivity)this.activity).image = this.resultado.getImage();
							if (this.idDraft > -1){
								RecmemberDBDAO.eliminarRecmember(this.idDraft, this.activity);
							}
						}
						if (this.buttonEnviar != null){
							this.buttonEnviar.setVisibility(ProgressBar.INVISIBLE);
						}
						// Template 1 shows a dialog that can only be closed with its OK button.
						if (this.idTemplate == 1){
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(R.string.templates_campaign2);
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
					// Queries the inventory asynchronously. If it holds this product, the purchase
					// is consumed and completion is reported only when consuming succeeds. A
					// failed query changes nothing.
					if (this.heComprado){
						IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result,
									Inventory inventory) {

								if (!result.isFailure()) {
									heComprado = inventory.hasPurchase("712345");
									if(heComprado){
										IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
											public void onConsumeFinished(Purchase purchase,
													IabResult result) {


												if (result.isSuccess()) {
													EstadisticasUtils.enviarFinCompra(activity);
												}
											}
										};
										iabHelper.consumeAsync(inventory.getPurchase("712345"), mConsumeFinishedListener);
									}
								}
							}
						};
						this.iabHelper.queryInventoryAsync(mGotInventoryListener);
					}
					// Same flow as the photo purchase, with the video product id and the
					// heCompradoVideo field.
					if (this.heCompradoVideo){
						IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result,
									Inventory inventory) {

								if (!result.isFailure()) {
									heCompradoVideo = inventory.hasPurchase("71234");
									if(heCompradoVideo){
										IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
											public void onConsumeFinished(Purchase purchase,
													IabResult result) {


												if (result.isSuccess()) {
													EstadisticasUtils.enviarFinCompra(activity);
												}
											}
										};
										iabHelper.consumeAsync(inventory.getPurchase("71234"), mConsumeFinishedListener);
									}
								}
							}
						};
						this.iabHelper.queryInventoryAsync(mGotInventoryListener);
					}

					// The video counters are stored only when a non-empty video path was uploaded.
					// commit writes synchronously on the UI thread.
					if((this.archivoVideo != null) && !this.archivoVideo.equals("")){
						SharedPreferences settings = this.activity.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong("FECHA_PAQUETE_VIDEOS", fechaVideos);
						editor.putInt("CONTADOR_PAQUETE_VIDEOS", contadorVideos);
						editor.commit();
					}

				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The secondary bar runs five points ahead of the primary one, for example 40 shows 45.
		this.progressBar.setProgress(values[0]);
		this.progressBar.setSecondaryProgress(values[0]+5);
		this.textSubido.setText(values[0] + "%");
	}	

	/**
	 * Chains two animations through listeners. layoutEnviado fades in, and when the fade ends it
	 * is made visible and the bounce starts on layoutEnviarLayout, which is cleared when the
	 * bounce ends. Both views must be non-null.
	 */
	private void animarMatasellos(final Context appcontext){
		
		this.layoutEnviado.clearAnimation();
		this.layoutEnviarLayout.clearAnimation();
		// Declared final so the fade-in listener can start it once the fade ends.
		final Animation animateRebote = AnimationUtils.loadAnimation(appcontext, R.anim.rebote);
		animateRebote.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				layoutEnviarLayout.clearAnimation();
			}

			public void onAnimationRepeat(Animation animation) {}
			
		});
		Animation animateFadeIn = AnimationUtils.loadAnimation(appcontext, R.anim.fade_in);
		animateFadeIn.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				layoutEnviado.clearAnimation();
				layoutEnviado.setVisibility(View.VISIBLE);
				layoutEnviarLayout.startAnimation(animateRebote);

			}

			public void onAnimationRepeat(Animation animation) {}
			
		});
		this.layoutEnviado.startAnimation(animateFadeIn);
	}

}
