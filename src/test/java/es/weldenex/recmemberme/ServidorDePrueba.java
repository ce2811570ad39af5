/*
 * Shared test helpers around the test server ServidorRecmember. arrancar creates the server once
 * and sets system properties so the app and twitter4j send their requests to it. The other helpers
 * fetch the server time for tokens, create users and upload recmembers in the same multipart form
 * the app uses. cortarRedTrasLaHora makes every HttpDAO request except GetTime fail, and esperar
 * pumps the main looper until a condition holds. Call arrancar before any of the others, because
 * they read servidor.
 */
package es.weldenex.recmemberme;

import es.weldenex.recmemberme.utils.RecmemberUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import servidor.ServidorRecmember;

/** Starts the server stand-in once for the test classes and points the app at it. */
public final class ServidorDePrueba {

    /**
     * Static and created once, so every test class in the JVM shares one server.
     */
    private static ServidorRecmember servidor;

    /**
     * Synchronized so two callers cannot both find servidor null and create two servers.
     */
    public static synchronized ServidorRecmember arrancar() throws Exception {
        if (servidor == null) {
            servidor = new ServidorRecmember(0);
            String base = servidor.direccion();
            // The property must be set before RecmemberConstants loads, because SERVIDOR and
            // SERVIDOR_ENVIO read it in their static initialisers.
            System.setProperty("recmember.server", base);
            // Points twitter4j's OAuth and REST addresses at the same base, so social login also
            // reaches the test server.
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
            System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        }
        return servidor;
    }

    /** Creates a user on the server stand-in through HttpDAO; returns its id. */
    public static int crearUsuario(String nombre, String email, String clave) throws Exception {
        // Uses the app's own HttpDAO: server time, then token, then createUser with user type 1;
        // the id from the answer is returned.
        String token = RecmemberUtils.timestamp2token(es.weldenex.recmemberme.daos.HttpDAO.getTime(null).getCurrentTime().toString());
        return es.weldenex.recmemberme.daos.HttpDAO.createUser(token, nombre, 1, email, clave, null).getUserId();
    }

    /** Uploads a recmember for the user in the multipart form of SendRecmemberTask; returns its id. */
    public static long subir(int userId, String titulo, long fechaEnvioSegundos, String emails) throws Exception {
        // The creation time is now in seconds, for example 5123 ms becomes 5 s, and the location
        // is included.
        return subir(userId, titulo, System.currentTimeMillis() / 1000, fechaEnvioSegundos, emails, true);
    }

    public static long subir(int userId, String titulo, long creacionSegundos, long fechaEnvioSegundos, String emails, boolean conUbicacion) throws Exception {
        // Fetches the server time directly over HTTP, reading current_time from its JSON.
        JSONObject hora = post("/api/v1.0/User/GetTime/", "{}");
        String token = RecmemberUtils.timestamp2token(String.valueOf(hora.getLong("current_time")));
        // The text is built by concatenation. titulo is inserted without escaping, so it must not
        // contain quotes or backslashes. emails is inserted as raw JSON, so the caller passes an
        // array text such as "[]".
        String json = "{\"os\":\"a\",\"idtemplate\":1,\"token\":\"" + token + "\",\"user_id\":" + userId
                + ",\"recmember\":{\"recmember_title\":\"" + titulo + "\",\"recmember_creation_date\":" + creacionSegundos
                + ",\"recmember_send_date\":" + fechaEnvioSegundos + ",\"recmember_text\":\"Text of " + titulo + "\","
                + "\"recmember_location_latitude\":" + (conUbicacion ? "40.4" : "0") + ",\"recmember_location_longitude\":" + (conUbicacion ? "-3.7" : "0")
                + ",\"recmember_isPhoto\":1,"
                + "\"recmember_emails\":" + emails + "}}";
        MultipartEntity entidad = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A 64 by 48 blank JPEG stands in for the photo in the "source" part.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        entidad.addPart("source", new ByteArrayBody(jpeg.toByteArray(), "image/jpeg", "foto.jpg"));
        entidad.addPart("JSONData", new StringBody(json, Charset.forName("UTF-8")));
        HttpPost post = new HttpPost(servidor.direccion() + "/api/v1.0/Recmember/SendRecmember/");
        post.setEntity(entidad);
        // Returns recmember_id from the JSON answer; getLong throws when the server omitted it.
        return respuesta(new DefaultHttpClient().execute(post)).getLong("recmember_id");
    }

    private static JSONObject post(String ruta, String cuerpo) throws Exception {
        HttpPost post = new HttpPost(servidor.direccion() + ruta);
        // The body goes out as UTF-8 text, and the answer is parsed as JSON.
        post.setEntity(new org.apache.http.entity.StringEntity(cuerpo, "UTF-8"));
        return respuesta(new DefaultHttpClient().execute(post));
    }

    private static JSONObject respuesta(HttpResponse response) throws Exception {
        return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
    }

    /** While cortar holds, every request of HttpDAO but GetTime fails as a dropped connection would. */
    public static void cortarRedTrasLaHora(boolean cortar) {
        // Builds the client through HttpDAO and adds an interceptor that throws IOException for
        // any URI not containing "GetTime".
        org.apache.http.impl.client.DefaultHttpClient cliente = es.weldenex.recmemberme.daos.HttpDAO.getNewHttpClient();
        cliente.addRequestInterceptor((peticion, contexto) -> {
            if (!peticion.getRequestLine().getUri().contains("GetTime")) {
                throw new java.io.IOException("network down");
            }
        });
        // Puts the failing client into HttpDAO's static httpclient field while cortar is true and
        // sets the field to null otherwise.
        org.robolectric.util.ReflectionHelpers.setStaticField(es.weldenex.recmemberme.daos.HttpDAO.class, "httpclient", cortar ? cliente : null);
    }

    /** Runs the main looper until the condition holds, while background tasks and the server work. */
    public static void esperar(Callable<Boolean> condicion) throws Exception {
        // Gives up after 20 seconds with an AssertionError.
        long limite = System.currentTimeMillis() + 20000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("timed out waiting");
            }
            // Runs posted UI work, then sleeps 20 ms so background threads and the server can
            // progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last pass runs any work posted just as the condition became true.
        ShadowLooper.idleMainLooper();
    }
}
