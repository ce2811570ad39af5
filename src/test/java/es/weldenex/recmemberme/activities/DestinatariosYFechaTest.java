/*
 * Drives the recipients screen, the manual entry screen and the date screen, through to the send
 * screen. Contacts come from a fake provider, while saved recmembers come from the test server
 * that ServidorDePrueba starts. Each helper taps the button, answers the dialog, builds the screen
 * that was started and feeds its result back, so the tests can check both error dialogs and the
 * recipient text handed to the next screen.
 */
package es.weldenex.recmemberme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ptashek.widgets.datetimepicker.DateTimePicker;

import es.weldenex.recmemberme.ProveedorDePrueba;
import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.RecmemberDestinatariosManual;
import es.weldenex.recmemberme.ServidorDePrueba;
import es.weldenex.recmemberme.daos.HttpDAO;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import org.json.JSONArray;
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

import java.util.Calendar;

/** The recipients screen, manual entry, contacts, and the send date. */
@RunWith(RobolectricTestRunner.class)
public class DestinatariosYFechaTest {

    /** The phone's contacts provider: contact 1 has an email, contact 2 has none, contact 3 is gone. */
    public static class Contactos extends ProveedorDePrueba {
        /**
         * args[0] is taken as the contact id. Email lookups give a row only for id 1; other
         * lookups give a name row for every id but 3. The projection must have exactly one column,
         * since MatrixCursor rejects a row whose length differs from the column count.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orden) {
            String id = args[0];
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("emails")) {
                if (id.equals("1")) cursor.addRow(new Object[] {"carla@example.com"});
            } else if (!id.equals("3")) {
                cursor.addRow(new Object[] {id.equals("1") ? "Carla" : "Dani"});
            }
            return cursor;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ServidorDePrueba.arrancar();
        // Registered under the contacts authority, so the app's contact queries reach Contactos.
        Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
    }

    private RecmemberDestinatariosActivity destinatarios(Intent intent) {
        // setClass changes the intent that was passed in before the screen is built from it.
        return Robolectric.buildActivity(RecmemberDestinatariosActivity.class, intent.setClass(context, RecmemberDestinatariosActivity.class)).setup().get();
    }

    private static String mensaje() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idles after the click so the dialog's handler and anything it posts run before the next
     * check.
     */
    private static void pulsar(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The negative dialog button opens manual entry. The result goes back only when OK finished
     * that screen; when a check fails it stays open and shows a dialog, so the caller can read
     * mensaje().
     */
    private Intent aMano(RecmemberDestinatariosActivity pantalla, String nombre, String email) {
        pantalla.findViewById(R.id.buttonDestinatarios).performClick();
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        Intent pedido = shadowOf(pantalla).getNextStartedActivity();
        RecmemberDestinatariosManual manual = Robolectric.buildActivity(RecmemberDestinatariosManual.class, pedido).setup().get();
        ((EditText) manual.findViewById(R.id.editName)).setText(nombre);
        ((EditText) manual.findViewById(R.id.editLogin)).setText(email);
        manual.findViewById(R.id.buttonOK).performClick();
        if (manual.isFinishing()) {
            shadowOf(pantalla).receiveResult(pedido, Activity.RESULT_OK, shadowOf(manual).getResultIntent());
        }
        return pedido;
    }

    /**
     * The positive dialog button opens the contacts picker; the picked address ends in the id,
     * which Contactos reads as args[0].
     */
    private void deContactos(RecmemberDestinatariosActivity pantalla, String id) {
        pantalla.findViewById(R.id.buttonDestinatarios).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        Intent pedido = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        shadowOf(pantalla).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    /**
     * Each name is followed by a semicolon; an empty list gives "".
     */
    private static String nombres(Activity pantalla) {
        LinearLayout lista = (LinearLayout) pantalla.findViewById(R.id.layoutDestinatarios);
        StringBuilder nombres = new StringBuilder();
        for (int i = 0; i < lista.getChildCount(); i++) nombres.append(((TextView) lista.getChildAt(i)).getText()).append(';');
        return nombres.toString();
    }

    @Test
    public void destinatariosAManoYDeContactosLleganALaFecha() throws Exception {
        // With no recipients, Next only shows the at-least-one message.
        RecmemberDestinatariosActivity pantalla = destinatarios(new Intent().putExtra("TITULO", "Hola").putExtra("STATUS", -1));
        pantalla.findViewById(R.id.buttonNext).performClick();
        assertEquals(pantalla.getString(R.string.recipients_almost_one), mensaje());

        // An empty name and then a malformed address are rejected; an entry without an email (Leo)
        // is accepted.
        aMano(pantalla, "", "x@example.com");
        assertEquals(pantalla.getString(R.string.recipients_no_name), mensaje());
        aMano(pantalla, "Bea", "a@b");
        assertEquals(pantalla.getString(R.string.general_verifica_email), mensaje());
        aMano(pantalla, "Bea", "bea@example.com");
        aMano(pantalla, "Leo", "");
        deContactos(pantalla, "1");
        deContactos(pantalla, "2");
        // Contact 2 has no email and gets a warning but is still added; contact 3 returns no rows,
        // so its dialog is closed and no name is added.
        assertEquals(pantalla.getString(R.string.recipients_no_mail), mensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        deContactos(pantalla, "3");
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bea;Leo;Carla;Dani;", nombres(pantalla));

        pantalla.findViewById(R.id.buttonNext).performClick();
        Intent fecha = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(RecmemberFechaActivity.class.getName(), fecha.getComponent().getClassName());
        // Recipients are joined by semicolons as name#email, and the #email part is left out when
        // there is none.
        assertEquals("Bea#bea@example.com;Leo;Carla#carla@example.com;Dani", fecha.getStringExtra("DESTINATARIOS"));

        // Delete empties the list, and Next goes back to the at-least-one message.
        pantalla.findViewById(R.id.buttonDelete).performClick();
        assertEquals("", nombres(pantalla));
        pantalla.findViewById(R.id.buttonNext).performClick();
        assertEquals(pantalla.getString(R.string.recipients_almost_one), mensaje());
    }

    @Test
    public void laFechaPasadaSeRechazaYLaFuturaLlegaAlEnvio() throws Exception {
        Intent intent = new Intent(context, RecmemberFechaActivity.class).putExtra("DESTINATARIOS", "Bea#bea@example.com;Leo").putExtra("TITULO", "Hola").putExtra("VISUALIZATION", 2);
        RecmemberFechaActivity fecha = Robolectric.buildActivity(RecmemberFechaActivity.class, intent).setup().get();
        assertEquals("Bea;Leo;", nombres(fecha));
        fecha.findViewById(R.id.buttonNext).performClick();
        // Next before any date is chosen is refused with the future-date toast.
        assertEquals(fecha.getString(R.string.error_future_date), ShadowToast.getTextOfLatestToast());

        fecha.findViewById(R.id.buttonFutureDate).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        DateTimePicker picker = (DateTimePicker) dialogo.findViewById(R.id.DateTimePicker);
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday is set in the picker; confirming it must still be refused, and no screen may
        // start.
        picker.updateDate(ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH), ayer.get(Calendar.DAY_OF_MONTH));
        dialogo.findViewById(R.id.SetDateTime).performClick();
        fecha.findViewById(R.id.buttonNext).performClick();
        assertEquals(fecha.getString(R.string.error_future_date), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fecha).getNextStartedActivity());

        fecha.findViewById(R.id.buttonFutureDate).performClick();
        dialogo = ShadowDialog.getLatestDialog();
        dialogo.findViewById(R.id.SetDateTime).performClick();
        fecha.findViewById(R.id.buttonFutureDate).performClick();
        dialogo = ShadowDialog.getLatestDialog();
        // After a plain confirm, a reset and a cancel, the stored date is expected to lie within
        // the next hour.
        dialogo.findViewById(R.id.ResetDateTime).performClick();
        dialogo.findViewById(R.id.CancelDialog).performClick();
        fecha.findViewById(R.id.buttonNext).performClick();
        Intent enviar = shadowOf(fecha).getNextStartedActivity();
        assertEquals(RecmemberEnviarActivity.class.getName(), enviar.getComponent().getClassName());
        long futura = enviar.getLongExtra("FECHA_FUTURA", 0);
        assertTrue(futura > System.currentTimeMillis());
        // 3600 * 1000 ms is one hour, the upper bound for FECHA_FUTURA.
        assertTrue(futura <= System.currentTimeMillis() + 3600 * 1000);
        assertEquals("Bea#bea@example.com;Leo", enviar.getStringExtra("DESTINATARIOS"));
        assertEquals(2, enviar.getIntExtra("VISUALIZATION", 0));
    }

    @Test
    public void unRecmemberEnviadoActualizaSusEmailsYVaAlEnvio() throws Exception {
        // Sets up a recmember on the server due one hour from now, with the time in seconds, that
        // lists Leo without an email.
        int usuario = ServidorDePrueba.crearUsuario("Ines", "ines" + System.nanoTime() + "@example.com", "c");
        long id = ServidorDePrueba.subir(usuario, "Enviado", System.currentTimeMillis() / 1000 + 3600, "[{\"name\":\"Leo\"}]");
        String imagen = ServidorDePrueba.arrancar().recmember(id).getString("recmember_image");
        RecmemberDestinatariosActivity pantalla = destinatarios(new Intent().putExtra("STATUS", 2).putExtra("ID_RECMEMBER", id)
                .putExtra("DESTINATARIOS", "Leo").putExtra("RUTA_FOTO", imagen));
        pantalla.findViewById(R.id.buttonDelete).performClick();
        aMano(pantalla, "Leo", "leo@example.com");
        // Turned on inside try and turned off in finally, so a failed assertion cannot leave later
        // tests without the network.
        ServidorDePrueba.cortarRedTrasLaHora(true);
        try {
            pantalla.findViewById(R.id.buttonNext).performClick();
            ServidorDePrueba.esperar(() -> ShadowToast.showedToast(pantalla.getString(R.string.general_no_internet)));
        } finally {
            ServidorDePrueba.cortarRedTrasLaHora(false);
        }
        // Takes any intent started by the failed attempt off the queue, so the next read returns
        // only the retry's intent.
        shadowOf(pantalla).getNextStartedActivity();
        pantalla.findViewById(R.id.buttonNext).performClick();
        Intent siguiente = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(RecmemberEnviarActivity.class.getName(), siguiente.getComponent().getClassName());
        ServidorDePrueba.esperar(() -> ShadowToast.showedToast(pantalla.getString(R.string.recipients_changing)));
        // After the retry, the server's record must hold Leo's new email.
        JSONArray emails = ServidorDePrueba.arrancar().recmember(id).getJSONArray("recmember_emails");
        assertEquals("leo@example.com", emails.getJSONObject(0).getString("mail"));

        RecmemberEnviarActivity enviar = Robolectric.buildActivity(RecmemberEnviarActivity.class, siguiente).setup().get();
        ImageView foto = (ImageView) enviar.findViewById(R.id.imageFoto);
        ServidorDePrueba.esperar(() -> ((BitmapDrawable) foto.getDrawable()).getBitmap() != null);
        // The send screen for a sent recmember shows the sent and share areas, hides the send
        // button and keeps the image path it was given.
        assertEquals(View.VISIBLE, enviar.findViewById(R.id.layoutEnviado).getVisibility());
        assertEquals(View.VISIBLE, enviar.findViewById(R.id.layoutShare).getVisibility());
        assertEquals(View.INVISIBLE, enviar.findViewById(R.id.buttonEnviar).getVisibility());
        assertEquals(imagen, enviar.image);
        // Builds a token from the server's current time and asks for the user's recmembers,
        // expecting exactly the one uploaded.
        String token = RecmemberUtils.timestamp2token(HttpDAO.getTime(null).getCurrentTime().toString());
        assertEquals(1, HttpDAO.getRecmembers(token, usuario, enviar).getRecmembers().size());
    }
}
