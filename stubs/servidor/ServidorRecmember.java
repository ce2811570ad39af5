// Stand-in for the app's own server (the real one cannot be had): a small HTTP server with an
// in-memory store. It answers every endpoint that HttpDAO and SendRecmemberTask call, checks the
// token with the rule of RecmemberUtils.timestamp2token, takes its templates and subscriptions
// from datos.json, serves a plain placeholder image for each template and keeps the uploads.
// It also answers Twitter's OAuth and users/show calls for the account named by the system
// properties twitter.id and twitter.name. Run on its own: ServidorRecmember PORT.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ServidorRecmember {

    private static final String API = "/api/v1.0/";
    /** Seconds a token built from GetTime stays valid */
    private static final int VENTANA_TOKEN = 300;

    private final HttpServer http;
    private final JSONObject datos;
    private final Map<String, Map<String, Object>> usuariosPorEmail = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> usuarios = new HashMap<>();
    private final Map<Long, JSONObject> recmembers = new LinkedHashMap<>();
    private final Map<String, byte[]> ficheros = new HashMap<>();
    private final Map<String, String> tokensTwitter = new HashMap<>();
    private int siguienteUsuario = 1;
    private long siguienteRecmember = 1;

    public ServidorRecmember(int puerto) throws IOException {
        try (InputStream in = ServidorRecmember.class.getResourceAsStream("datos.json")) {
            datos = new JSONObject(new String(leer(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ServidorRecmember servidor = new ServidorRecmember(Integer.parseInt(args[0]));
        System.out.println("Listening on " + servidor.direccion());
    }

    public String direccion() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    /** The stored recmember with this id, as GetRecmembers lists it; null when unknown. */
    public synchronized JSONObject recmember(long id) {
        return recmembers.get(id);
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        try {
            byte[] cuerpo = leer(ex.getRequestBody());
            if (ruta.startsWith("/files/") || ruta.startsWith("/images/")) {
                servirImagen(ex, ruta);
            } else if (ruta.startsWith("/oauth/") || ruta.startsWith("/1.1/")) {
                atenderTwitter(ex, ruta, new String(cuerpo, StandardCharsets.UTF_8));
            } else if (ruta.equals(API + "Recmember/SendRecmember/")) {
                responder(ex, 200, "application/json", enviarRecmember(ex.getRequestHeaders().getFirst("Content-Type"), cuerpo).toString().getBytes(StandardCharsets.UTF_8));
            } else if (ruta.startsWith(API)) {
                JSONObject peticion = new JSONObject(new String(cuerpo, StandardCharsets.UTF_8));
                responder(ex, 200, "application/json", api(ruta.substring(API.length()), peticion).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                responder(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject api(String endpoint, JSONObject p) throws Exception {
        long ahora = System.currentTimeMillis() / 1000;
        if (endpoint.equals("User/GetTime/")) {
            return new JSONObject().put("current_time", ahora);
        }
        if (!tokenValido(p.optString("token"), ahora)) {
            return error(101, "Invalid token");
        }
        switch (endpoint) {
            case "User/CreateUser/": {
                String email = p.getString("user_email");
                if (usuariosPorEmail.containsKey(email)) {
                    return error(100, "User already exists");
                }
                Map<String, Object> u = nuevoUsuario(p.getString("user_name"), p.getInt("user_type"), email, "");
                u.put("password", p.getString("user_password"));
                return new JSONObject().put("user_id", u.get("id"));
            }
            case "User/LogInUserPassword/": {
                Map<String, Object> u = usuariosPorEmail.get(p.getString("user_email"));
                if (u == null || !p.getString("user_password").equals(u.get("password"))) {
                    return error(122, "Wrong email or password");
                }
                return sesion(u);
            }
            case "User/LoginSocialNetwork/": {
                int tipo = p.getInt("user_type");
                String idRed = p.getString("socialnetwork_id");
                for (Map<String, Object> u : usuarios.values()) {
                    if (u.get("type").equals(tipo) && idRed.equals(u.get("social"))) {
                        return sesion(u);
                    }
                }
                return sesion(nuevoUsuario(p.getString("user_name"), tipo, p.optString("user_email", ""), idRed));
            }
            case "User/PasswordRecovery/": {
                Map<String, Object> u = usuariosPorEmail.get(p.getString("user_email"));
                return u == null ? error(104, "Unknown email") : new JSONObject().put("user_id", u.get("id"));
            }
            case "User/GetUserData/": {
                Map<String, Object> u = usuarios.get(p.getInt("user_id"));
                if (u == null) {
                    return error(103, "Unknown user");
                }
                return new JSONObject().put("user_id", u.get("id")).put("user_type", u.get("type"))
                        .put("user_name", u.get("name")).put("user_email", u.get("email"))
                        .put("premium_until", u.get("premium")).put("registration_date", u.get("registro"))
                        .put("login_date", u.get("login")).put("socialNetwork_id", u.get("social"));
            }
            case "User/GetSubscriptionType/": {
                JSONArray lista = new JSONArray();
                JSONArray subs = datos.getJSONArray("subscriptions");
                for (int i = 0; i < subs.length(); i++) {
                    lista.put(new JSONObject().put("subscription", subs.getJSONObject(i)));
                }
                return new JSONObject().put("subscriptions", lista);
            }
            case "User/UserToPremium/": {
                Map<String, Object> u = usuarios.get(p.getInt("user_id"));
                JSONObject sub = suscripcion(p.getString("id_subscription"));
                if (u == null || sub == null) {
                    return error(103, u == null ? "Unknown user" : "Unknown subscription");
                }
                long desde = Math.max(System.currentTimeMillis(), (Long) u.get("premium"));
                u.put("premium", desde + sub.getLong("duration_in_days") * 24L * 3600 * 1000);
                return new JSONObject().put("user_id", u.get("id")).put("premium_until", u.get("premium"));
            }
            case "Template/GetTemplates/":
                return plantillas();
            case "Recmember/GetRecmembers/": {
                JSONArray lista = new JSONArray();
                for (JSONObject r : recmembers.values()) {
                    if (r.getInt("user_id") == p.getInt("user_id")) {
                        lista.put(new JSONObject().put("recmember", r));
                    }
                }
                return new JSONObject().put("recmembers", lista);
            }
            case "Recmember/SetEmailRecmember/": {
                JSONObject r = recmembers.get(p.getLong("recmember_id"));
                if (r == null) {
                    return error(105, "Unknown recmember");
                }
                r.put("recmember_emails", emails(p.getJSONArray("recmember_emails")));
                return conEstado(r);
            }
            case "Recmember/SetSendDate/": {
                JSONObject r = recmembers.get(p.getLong("recmember_id"));
                if (r == null || r.getInt("user_id") != p.getInt("user_id")) {
                    return error(105, "Unknown recmember");
                }
                r.put("recmember_send_date", p.getLong("recmember_send_date"));
                return conEstado(r);
            }
            default:
                return error(404, "Unknown endpoint " + endpoint);
        }
    }

    private JSONObject enviarRecmember(String tipo, byte[] cuerpo) throws Exception {
        Map<String, byte[]> partes = partesMultipart(tipo, cuerpo);
        if (!partes.containsKey("JSONData") || !partes.containsKey("source")) {
            return error(106, "Missing part");
        }
        JSONObject p = new JSONObject(new String(partes.get("JSONData"), StandardCharsets.UTF_8));
        synchronized (this) {
            if (!tokenValido(p.optString("token"), System.currentTimeMillis() / 1000)) {
                return error(101, "Invalid token");
            }
            if (!usuarios.containsKey(p.getInt("user_id"))) {
                return error(103, "Unknown user");
            }
            long id = siguienteRecmember++;
            JSONObject datosRecmember = p.getJSONObject("recmember");
            JSONObject r = new JSONObject();
            r.put("recmember_id", id).put("user_id", p.getInt("user_id")).put("idtemplate", p.getInt("idtemplate"));
            for (String campo : new String[] {"recmember_title", "recmember_creation_date", "recmember_send_date", "recmember_text",
                    "recmember_location_latitude", "recmember_location_longitude", "recmember_isPhoto"}) {
                r.put(campo, datosRecmember.get(campo));
            }
            r.put("recmember_emails", emails(datosRecmember.getJSONArray("recmember_emails")));
            ficheros.put(id + ".jpg", partes.get("source"));
            String imagen = direccion() + "/files/" + id + ".jpg";
            r.put("recmember_video", "");
            if (partes.containsKey("sourceVideo")) {
                ficheros.put(id + ".mp4", partes.get("sourceVideo"));
                r.put("recmember_video", direccion() + "/files/" + id + ".mp4");
                imagen = imagen + ";" + r.getString("recmember_video");
            }
            r.put("recmember_image", imagen);
            recmembers.put(id, r);
            return new JSONObject().put("recmember_id", id).put("recmember_image", direccion() + "/files/" + id + ".jpg");
        }
    }

    private void atenderTwitter(HttpExchange ex, String ruta, String cuerpo) throws Exception {
        String id = System.getProperty("twitter.id");
        if (id == null) {
            responder(ex, 401, "text/plain", "No Twitter account".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String respuesta;
        String tipo = "text/plain";
        synchronized (this) {
            if (ruta.equals("/oauth/request_token")) {
                // Any caller gets a request token here with no consumer key or OAuth signature
                // checked, unlike Twitter, which rejects requests whose signature does not verify.
                String token = "rt" + tokensTwitter.size();
                tokensTwitter.put(token, "");
                respuesta = "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true";
            } else if (ruta.equals("/oauth/authenticate") || ruta.equals("/oauth/authorize")) {
                // The browser step: the account accepts, the verifier is remembered for the token
                String token = parametros(ex.getRequestURI().getRawQuery()).get("oauth_token");
                tokensTwitter.put(token, "v" + token);
                // Twitter answers this step with a sign-in page and, once the account accepts,
                // redirects to the callback with the verifier; here the verifier comes back at
                // once as plain text.
                respuesta = "oauth_verifier=v" + token;
            } else if (ruta.equals("/oauth/access_token")) {
                String autorizacion = ex.getRequestHeaders().getFirst("Authorization");
                Map<String, String> oauth = parametros(autorizacion.substring(6).replace("\"", "").replace(", ", "&").replace(",", "&"));
                oauth.putAll(parametros(cuerpo));
                String verificador = tokensTwitter.get(oauth.get("oauth_token"));
                // Only the verifier is compared here, while Twitter also checks the request's
                // OAuth signature against the consumer and token secrets.
                if (verificador == null || !verificador.equals(oauth.get("oauth_verifier"))) {
                    responder(ex, 401, "text/plain", "Invalid verifier".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                respuesta = "oauth_token=" + id + "-at&oauth_token_secret=ats&user_id=" + id + "&screen_name=" + System.getProperty("twitter.name", "");
            } else if (ruta.startsWith("/1.1/users/show.json")) {
                String pedido = parametros(ex.getRequestURI().getRawQuery()).get("user_id");
                // This answers without any authentication, and only the twitter.id account exists,
                // unlike Twitter, which needs a signed request and finds any public user.
                if (!id.equals(pedido)) {
                    responder(ex, 404, "application/json", "{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                tipo = "application/json";
                // This sends far fewer fields than Twitter's user object, and name and screen_name
                // both come from twitter.name.
                respuesta = new JSONObject().put("id", Long.parseLong(id)).put("id_str", id).put("name", System.getProperty("twitter.name", ""))
                        .put("screen_name", System.getProperty("twitter.name", "")).put("created_at", "Mon Jan 01 00:00:00 +0000 2024").toString();
            } else {
                responder(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        responder(ex, 200, tipo, respuesta.getBytes(StandardCharsets.UTF_8));
    }

    private boolean tokenValido(String token, long ahora) throws Exception {
        for (long t = ahora; t > ahora - VENTANA_TOKEN; t--) {
            if (token(String.valueOf(t)).equals(token)) {
                return true;
            }
        }
        return false;
    }

    /** The same rule as RecmemberUtils.timestamp2token */
    private static String token(String timestamp) throws Exception {
        String cadena = timestamp + "_YOUR_SECRET_KEY_YOUR_API_KEY";
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cadena.getBytes(StandardCharsets.UTF_8));
        return URLEncoder.encode(Base64.getEncoder().encodeToString(sha1), "UTF-8");
    }

    private Map<String, Object> nuevoUsuario(String nombre, int tipo, String email, String idRed) {
        Map<String, Object> u = new HashMap<>();
        u.put("id", siguienteUsuario++);
        u.put("name", nombre);
        u.put("type", tipo);
        u.put("email", email);
        u.put("social", idRed);
        u.put("premium", 0L);
        u.put("registro", System.currentTimeMillis() / 1000);
        u.put("login", 0L);
        usuarios.put((Integer) u.get("id"), u);
        if (!email.isEmpty()) {
            usuariosPorEmail.putIfAbsent(email, u);
        }
        return u;
    }

    private JSONObject sesion(Map<String, Object> u) throws JSONException {
        u.put("login", System.currentTimeMillis() / 1000);
        return new JSONObject().put("user_id", u.get("id")).put("user_name", u.get("name"))
                .put("user_validated", 1).put("premium_until", u.get("premium"));
    }

    private JSONObject suscripcion(String id) throws JSONException {
        JSONArray subs = datos.getJSONArray("subscriptions");
        for (int i = 0; i < subs.length(); i++) {
            if (subs.getJSONObject(i).getString("id_subscription").equals(id)) {
                return subs.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject plantillas() throws JSONException {
        JSONArray categorias = new JSONArray();
        JSONArray origen = datos.getJSONArray("categories");
        for (int i = 0; i < origen.length(); i++) {
            JSONObject c = origen.getJSONObject(i);
            JSONArray lista = new JSONArray();
            JSONArray templates = c.getJSONArray("templates");
            for (int j = 0; j < templates.length(); j++) {
                JSONObject t = templates.getJSONObject(j);
                String base = direccion() + "/images/" + t.getString("color") + "/" + t.getString("name").replace(' ', '_');
                lista.put(new JSONObject().put("template", new JSONObject().put("idtemplate", t.getInt("idtemplate"))
                        .put("name", t.getString("name")).put("is_free", t.getString("is_free"))
                        .put("visualization", t.getInt("visualization")).put("fontName", t.getString("fontName"))
                        .put("pathTemplate", base + "_1024x768.png").put("pathSample", base + "_256x192.png")
                        .put("pathThumb", base + "_256x192.png")));
            }
            categorias.put(new JSONObject().put("category", new JSONObject().put("category_id", c.getInt("category_id"))
                    .put("category_name", c.getString("category_name")).put("Templates", lista)));
        }
        return new JSONObject().put("categories", categorias);
    }

    private static JSONArray emails(JSONArray origen) throws JSONException {
        JSONArray lista = new JSONArray();
        for (int i = 0; i < origen.length(); i++) {
            JSONObject e = origen.getJSONObject(i);
            lista.put(new JSONObject().put("name", e.optString("name")).put("mail", e.optString("mail")));
        }
        return lista;
    }

    /** The recmember with the status that the app gives it: 0 sent, 1 delivered, 2 and 3 a recipient lacks an email */
    private static JSONObject conEstado(JSONObject r) throws JSONException {
        boolean faltaMail = false;
        JSONArray emails = r.getJSONArray("recmember_emails");
        for (int i = 0; i < emails.length(); i++) {
            faltaMail |= emails.getJSONObject(i).getString("mail").isEmpty();
        }
        boolean pasada = System.currentTimeMillis() / 1000 > r.getLong("recmember_send_date");
        JSONObject copia = new JSONObject(r.toString()).put("recmember_status", (pasada ? 1 : 0) + (faltaMail ? 2 : 0));
        copia.put("recmember_image", r.getString("recmember_image").split(";")[0]);
        return new JSONObject().put("recmember", copia);
    }

    private static JSONObject error(int codigo, String mensaje) throws JSONException {
        return new JSONObject().put("error_code", codigo).put("error_message", mensaje);
    }

    private void servirImagen(HttpExchange ex, String ruta) throws IOException {
        byte[] datosImagen;
        synchronized (this) {
            datosImagen = ficheros.get(ruta.substring(ruta.lastIndexOf('/') + 1));
        }
        if (ruta.startsWith("/images/")) {
            // /images/COLOR/NAME_WxH.png: a frame of that colour, transparent inside
            String[] partes = ruta.split("/");
            String[] tamanyo = ruta.substring(ruta.lastIndexOf('_') + 1, ruta.length() - 4).split("x");
            datosImagen = marco(Integer.parseInt(tamanyo[0]), Integer.parseInt(tamanyo[1]), Integer.parseInt(partes[2], 16));
        }
        if (datosImagen == null) {
            responder(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            responder(ex, 200, ruta.endsWith(".png") ? "image/png" : ruta.endsWith(".mp4") ? "video/mp4" : "image/jpeg", datosImagen);
        }
    }

    private static byte[] marco(int ancho, int alto, int color) throws IOException {
        int borde = Math.max(4, ancho / 25);
        ByteArrayOutputStream filas = new ByteArrayOutputStream();
        for (int y = 0; y < alto; y++) {
            filas.write(0);
            for (int x = 0; x < ancho; x++) {
                boolean enBorde = x < borde || y < borde || x >= ancho - borde || y >= alto - borde;
                filas.write(color >> 16 & 0xff);
                filas.write(color >> 8 & 0xff);
                filas.write(color & 0xff);
                filas.write(enBorde ? 0xff : 0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(filas.toByteArray());
        deflater.finish();
        ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) {
            comprimido.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream cabecera = new ByteArrayOutputStream();
        escribirEntero(cabecera, ancho);
        escribirEntero(cabecera, alto);
        cabecera.write(new byte[] {8, 6, 0, 0, 0});
        trozo(png, "IHDR", cabecera.toByteArray());
        trozo(png, "IDAT", comprimido.toByteArray());
        trozo(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void trozo(ByteArrayOutputStream png, String tipo, byte[] datos) throws IOException {
        escribirEntero(png, datos.length);
        byte[] tipoBytes = tipo.getBytes(StandardCharsets.US_ASCII);
        png.write(tipoBytes);
        png.write(datos);
        CRC32 crc = new CRC32();
        crc.update(tipoBytes);
        crc.update(datos);
        escribirEntero(png, (int) crc.getValue());
    }

    private static void escribirEntero(ByteArrayOutputStream out, int valor) {
        out.write(valor >>> 24);
        out.write(valor >>> 16 & 0xff);
        out.write(valor >>> 8 & 0xff);
        out.write(valor & 0xff);
    }

    /** The parts of a multipart/form-data body, by name */
    private static Map<String, byte[]> partesMultipart(String tipo, byte[] cuerpo) {
        Map<String, byte[]> partes = new HashMap<>();
        if (tipo == null || !tipo.contains("boundary=")) {
            return partes;
        }
        byte[] separador = ("--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
        int inicio = buscar(cuerpo, separador, 0);
        while (inicio >= 0) {
            int cabecera = inicio + separador.length + 2;
            int finCabecera = buscar(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), cabecera);
            int siguiente = buscar(cuerpo, separador, cabecera);
            if (finCabecera < 0 || siguiente < 0) {
                break;
            }
            String cabeceras = new String(cuerpo, cabecera, finCabecera - cabecera, StandardCharsets.ISO_8859_1);
            int nombre = cabeceras.indexOf("name=\"");
            if (nombre >= 0) {
                String clave = cabeceras.substring(nombre + 6, cabeceras.indexOf('"', nombre + 6));
                byte[] valor = new byte[siguiente - 2 - (finCabecera + 4)];
                System.arraycopy(cuerpo, finCabecera + 4, valor, 0, valor.length);
                partes.put(clave, valor);
            }
            inicio = siguiente;
        }
        return partes;
    }

    private static int buscar(byte[] datos, byte[] patron, int desde) {
        fuera:
        for (int i = desde; i <= datos.length - patron.length; i++) {
            for (int j = 0; j < patron.length; j++) {
                if (datos[i + j] != patron[j]) {
                    continue fuera;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parametros(String consulta) throws IOException {
        Map<String, String> mapa = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                String[] kv = par.split("=", 2);
                mapa.put(URLDecoder.decode(kv[0].trim(), "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return mapa;
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
