/*
 * Drives the send flow with Robolectric, from the menu through the template, title, recipient and
 * date screens to RecmemberEnviarActivity, then checks what ServidorDePrueba received and what the
 * app removed afterwards. Each screen is built from the Intent the previous one started.
 * siguientePantalla finds that Intent and keeps it in the static field ultimo, so the steps must
 * run in this order. Results from child screens are passed back by hand with receiveResult. The
 * other tests start RecmemberEnviarActivity directly from paraEnviar and cover a missing login, an
 * unpaid template and a server error.
 */
package es.weldenex.recmemberme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.ptashek.widgets.datetimepicker.DateTimePicker;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.RecmemberDestinatariosManual;
import es.weldenex.recmemberme.ServidorDePrueba;
import es.weldenex.recmemberme.daos.RecmemberDBDAO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The send screen and the upload, from the menu's Start to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnviarTest {

    /**
     * Robolectric's application context, used for preferences, the cache directory and explicit
     * Intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the tests call it again later to get the object whose recmember
        // and direccion methods read back the upload.
        ServidorDePrueba.arrancar();
    }

    @After
    public void tearDown() {
        // Runs after each test so that purchase state kept statically by IabHelper does not carry
        // into the next test.
        IabHelper.olvidarCompras();
    }

    /**
     * Every account gets the same display name; callers make the email unique with
     * System.nanoTime.
     */
    private int usuario(String email, String clave) throws Exception {
        return ServidorDePrueba.crearUsuario("Nora", email, clave);
    }

    private String foto() throws Exception {
        // The nanoTime suffix gives each call its own file name in the cache directory.
        File fichero = new File(context.getCacheDir(), "envio" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(fichero)) {
            // Writes a blank 64 by 48 ARGB image as a JPEG at quality 80, so RUTA_FOTO points at a
            // real, decodable file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return fichero.getPath();
    }

    private Intent paraEnviar(boolean gratis) throws Exception {
        // These are the extras RecmemberEnviarActivity reads when started directly. The
        // description carries a newline and a backslash. The recipient string puts a quoted name
        // before '#' and the email after it, and the second test expects both back unchanged from
        // the server. FECHA_FUTURA is now plus 24 * 3600 * 1000 = 86,400,000 ms, one day ahead.
        // gratis goes to IS_FREE and chooses the free or paid path.
        return new Intent(context, RecmemberEnviarActivity.class).putExtra("RUTA_FOTO", foto()).putExtra("TITULO", "Para ti")
                .putExtra("DESCRIPCION", "Texto\nen C:\\fotos").putExtra("IS_FREE", gratis).putExtra("ID_TEMPLATE", 2).putExtra("STATUS", -1)
                .putExtra("ID_DRAFT", -1L).putExtra("DESTINATARIOS", "Bea \"B\"#bea@example.com")
                .putExtra("FECHA_FUTURA", System.currentTimeMillis() + 24 * 3600 * 1000L);
    }

    private static void siguientePantalla(Activity desde, Class<? extends Activity> esperada) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        // Skips started Intents for other classes until one for the expected class turns up; if
        // none does, the assertion below fails.
        while (intent != null && !intent.getComponent().getClassName().equals(esperada.getName())) {
            intent = shadowOf(desde).getNextStartedActivity();
        }
        assertEquals(esperada.getName(), intent.getComponent().getClassName());
        // Kept so the caller can build the next activity from the exact Intent, with its extras.
        ultimo = intent;
    }

    /**
     * Static, so it is shared by every test in the class and holds the right Intent only just
     * after siguientePantalla.
     */
    private static Intent ultimo;

    @Test
    public void unRecmemberDesdeInicioLlegaAlServidorYBorraSuBorrador() throws Exception {
        int usuario = usuario("nora" + System.nanoTime() + "@example.com", "c");
        // With MOSTRAR_AYUDA false the menu does not start the help screen first; commit writes
        // synchronously, so the menu built next sees both values.
        context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putInt("USER_ID", usuario).putBoolean("MOSTRAR_AYUDA", false).commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.buttonStart).performClick();
        siguientePantalla(menu, RecmemberFragmentActivity.class);

        RecmemberFragmentActivity plantillas = Robolectric.buildActivity(RecmemberFragmentActivity.class, ultimo).setup().visible().get();
        // The pager gets its adapter only once templates are loaded; a tap before that would find
        // no page.
        ServidorDePrueba.esperar(() -> ((android.support.v4.view.ViewPager) plantillas.findViewById(R.id.pagerTemplates15)).getAdapter() != null);
        View pager = plantillas.findViewById(R.id.pagerTemplates15);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at (50, 50), 50 ms apart, make a tap on the current template page.
        // Idling the main looper for a second lets the click handling run and start
        // RecmemberGuardarActivity.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        siguientePantalla(plantillas, RecmemberGuardarActivity.class);
        // The draft id is kept so the end of the test can check that a successful send deletes
        // that draft.
        long borrador = ultimo.getLongExtra("ID_DRAFT", -1);

        RecmemberGuardarActivity guardar = Robolectric.buildActivity(RecmemberGuardarActivity.class, ultimo).setup().visible().get();
        Thread.sleep(300);
        // The condition holds when there is no dialog at all, or when the latest one is no longer
        // showing.
        ServidorDePrueba.esperar(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        guardar.findViewById(R.id.buttonTitulo).performClick();
        Intent pedido = shadowOf(guardar).getNextStartedActivity();
        // The title screen is built on its own from the started Intent, and its result Intent is
        // handed to the save screen with receiveResult; Robolectric does not route results between
        // activities built this way.
        AnyadirTituloActivity titulo = Robolectric.buildActivity(AnyadirTituloActivity.class, pedido).setup().get();
        ((EditText) titulo.findViewById(R.id.textTitulo)).setText("Globos");
        titulo.findViewById(R.id.buttonNext).performClick();
        shadowOf(guardar).receiveResult(pedido, Activity.RESULT_OK, shadowOf(titulo).getResultIntent());
        Thread.sleep(300);
        // Unlike the earlier wait, this one reads the latest dialog without a null check, so a
        // dialog must have been shown by then.
        ServidorDePrueba.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        guardar.findViewById(R.id.buttonNext).performClick();
        siguientePantalla(guardar, RecmemberDestinatariosActivity.class);

        RecmemberDestinatariosActivity destinatarios = Robolectric.buildActivity(RecmemberDestinatariosActivity.class, ultimo).setup().get();
        // Two recipients are added; the email of the second is checked at index 1 of
        // recmember_emails on the server.
        for (String[] persona : new String[][] {{"Bea", "bea@example.com"}, {"Leo", "leo@example.com"}}) {
            destinatarios.findViewById(R.id.buttonDestinatarios).performClick();
            // The negative button of the recipient dialog leads to the manual entry screen, which
            // is the next started activity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Lets the work posted by the dialog click run, so the manual screen has been started
            // before it is read.
            ShadowLooper.idleMainLooper();
            pedido = shadowOf(destinatarios).getNextStartedActivity();
            RecmemberDestinatariosManual manual = Robolectric.buildActivity(RecmemberDestinatariosManual.class, pedido).setup().get();
            ((EditText) manual.findViewById(R.id.editName)).setText(persona[0]);
            ((EditText) manual.findViewById(R.id.editLogin)).setText(persona[1]);
            manual.findViewById(R.id.buttonOK).performClick();
            shadowOf(destinatarios).receiveResult(pedido, Activity.RESULT_OK, shadowOf(manual).getResultIntent());
        }
        destinatarios.findViewById(R.id.buttonNext).performClick();
        siguientePantalla(destinatarios, RecmemberFechaActivity.class);

        RecmemberFechaActivity fecha = Robolectric.buildActivity(RecmemberFechaActivity.class, ultimo).setup().get();
        fecha.findViewById(R.id.buttonFutureDate).performClick();
        DateTimePicker picker = (DateTimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.DateTimePicker);
        // Sets the picker to a date in 2031, which the server's send date is checked against
        // below; SetDateTime confirms the dialog.
        picker.updateDate(2031, 4, 20);
        ShadowDialog.getLatestDialog().findViewById(R.id.SetDateTime).performClick();
        fecha.findViewById(R.id.buttonNext).performClick();
        siguientePantalla(fecha, RecmemberEnviarActivity.class);

        RecmemberEnviarActivity enviar = Robolectric.buildActivity(RecmemberEnviarActivity.class, ultimo).setup().visible().get();
        enviar.findViewById(R.id.buttonEnviar).performClick();
        // buttonHome turning visible marks the end of the upload; two more seconds of main-looper
        // time let the remaining UI updates and the toast run before the assertions.
        ServidorDePrueba.esperar(() -> enviar.findViewById(R.id.buttonHome).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, enviar.findViewById(R.id.layoutEnviado).getVisibility());
        assertTrue(((ProgressBar) enviar.findViewById(R.id.progressBar)).getProgress() >= 99);
        assertEquals(enviar.getString(R.string.sended_sent_ok), ShadowToast.getTextOfLatestToast());
        // The draft saved from the template screen must be gone, and no cache file whose name
        // starts with multipost may be left from the upload.
        assertNull(RecmemberDBDAO.obtenerDrafts(usuario, context, (int) borrador, null));
        assertEquals(0, context.getCacheDir().listFiles((d, n) -> n.startsWith("multipost")).length);

        // The id is the last path segment of the image URL with .jpg removed; a URL ending in
        // /42.jpg gives 42.
        long id = Long.parseLong(enviar.image.substring(enviar.image.lastIndexOf('/') + 1).replace(".jpg", ""));
        JSONObject enElServidor = ServidorDePrueba.arrancar().recmember(id);
        assertEquals("Globos", enElServidor.getString("recmember_title"));
        // Only a title was entered in this flow, so the stored text is empty.
        assertEquals("", enElServidor.getString("recmember_text"));
        assertEquals(usuario, enElServidor.getInt("user_id"));
        assertEquals("leo@example.com", enElServidor.getJSONArray("recmember_emails").getJSONObject(1).getString("mail"));
        // The server keeps the send date in seconds, so it is multiplied by 1000 for Date. getYear
        // counts from 1900, so adding 1900 gives 2031 for the picked date.
        assertEquals(2031, 1900 + new java.util.Date(enElServidor.getLong("recmember_send_date") * 1000).getYear());

        enviar.findViewById(R.id.buttonShare).performClick();
        // The share button starts a chooser; the wrapped share Intent sits in EXTRA_INTENT and
        // must carry the uploaded image URL as its text.
        Intent compartir = shadowOf(enviar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(enviar.image, compartir.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sinUsuarioPrimeroSeIniciaSesionYLuegoSeEnvia() throws Exception {
        String email = "tarde" + System.nanoTime() + "@example.com";
        usuario(email, "clave");
        // The controller is kept so that this same activity instance can be stopped now and
        // resumed after logging in.
        org.robolectric.android.controller.ActivityController<RecmemberEnviarActivity> controlador =
                Robolectric.buildActivity(RecmemberEnviarActivity.class, paraEnviar(true)).setup();
        RecmemberEnviarActivity enviar = controlador.get();
        // No USER_ID is stored, so sending takes the user to HomeActivity first.
        enviar.findViewById(R.id.buttonEnviar).performClick();
        siguientePantalla(enviar, HomeActivity.class);
        // Pausing and stopping leaves the send screen alive in the background while the login
        // screens run.
        controlador.pause().stop();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editLogin)).setText(email);
        ((EditText) login.findViewById(R.id.editPass)).setText("clave");
        login.findViewById(R.id.buttonSign).performClick();
        ServidorDePrueba.esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent menu = shadowOf(login).getNextStartedActivity();
        // The menu Intent from login must not clear the task, or the stopped send screen would be
        // gone.
        assertEquals(0, menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MenuActivity menuActivity = Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
        siguientePantalla(menuActivity, RecmemberEnviarActivity.class);

        // REORDER_TO_FRONT brings the existing send screen back instead of creating a new one; the
        // controller then resumes it, and the pending send completes.
        assertTrue((ultimo.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        controlador.restart().start().resume();
        ServidorDePrueba.esperar(() -> enviar.findViewById(R.id.buttonHome).getVisibility() == View.VISIBLE);
        // The uploaded image URL starts with ServidorDePrueba's address, and the id inside it
        // finds the stored recmember.
        assertTrue(enviar.image.startsWith(ServidorDePrueba.arrancar().direccion()));
        JSONObject enElServidor = ServidorDePrueba.arrancar().recmember(Long.parseLong(enviar.image.substring(enviar.image.lastIndexOf('/') + 1).replace(".jpg", "")));
        // The newline, the backslash and the quoted name from paraEnviar must reach the server
        // unchanged.
        assertEquals("Texto\nen C:\\fotos", enElServidor.getString("recmember_text"));
        assertEquals("Bea \"B\"", enElServidor.getJSONArray("recmember_emails").getJSONObject(0).getString("name"));
    }

    @Test
    public void unaPlantillaDePagoSinCompraNoEnviaNada() throws Exception {
        // A real user is stored, but IS_FREE false with no purchase recorded in IabHelper must
        // block the send.
        context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putInt("USER_ID", usuario("pago" + System.nanoTime() + "@example.com", "c")).commit();
        RecmemberEnviarActivity enviar = Robolectric.buildActivity(RecmemberEnviarActivity.class, paraEnviar(false)).setup().get();
        enviar.findViewById(R.id.buttonEnviar).performClick();
        ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(enviar.getString(R.string.sended_payment_error), ShadowToast.getTextOfLatestToast());
        // No upload happened, so image stays null, the send button stays visible and the progress
        // layout stays hidden.
        assertNull(enviar.image);
        assertEquals(View.VISIBLE, enviar.findViewById(R.id.buttonEnviar).getVisibility());
        assertEquals(View.INVISIBLE, enviar.findViewById(R.id.layoutProgress).getVisibility());
    }

    @Test
    public void unErrorDelServidorAvisaYDevuelveElBotonDeEnviar() throws Exception {
        // 987654 was not returned by crearUsuario in this test, and the send is expected to fail
        // at the server.
        context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putInt("USER_ID", 987654).commit();
        RecmemberEnviarActivity enviar = Robolectric.buildActivity(RecmemberEnviarActivity.class, paraEnviar(true)).setup().get();
        enviar.findViewById(R.id.buttonEnviar).performClick();
        // The click hides the button synchronously, before any answer from the server.
        assertEquals(View.INVISIBLE, enviar.findViewById(R.id.buttonEnviar).getVisibility());
        // After the failure the button comes back, a connection error toast is shown and image
        // stays null.
        ServidorDePrueba.esperar(() -> enviar.findViewById(R.id.buttonEnviar).getVisibility() == View.VISIBLE);
        assertEquals(enviar.getString(R.string.menu_connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(enviar.image);
    }
}
