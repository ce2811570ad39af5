/*
 * Drives MenuActivity, opened on fragment 2, against ServidorDePrueba. Each test signs up a fresh
 * user, uploads recmembers for it and opens the page. It then reads the list adapter, the sort
 * spinner, the map toggle and the Intents sent to RecmemberGuardarActivity. The reminder test
 * starts AlarmService directly for a user and counts the notifications it posts.
 */
package es.weldenex.recmemberme.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.ServidorDePrueba;
import es.weldenex.recmemberme.activities.MenuActivity;
import es.weldenex.recmemberme.activities.RecmemberGuardarActivity;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.services.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Menu page 2: the sent list, its sorting and map, and the daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class PaginaEnviadosTest {

    /**
     * Seconds in a day (86400), because uploads take dates in seconds.
     */
    private static final long DIA = 24 * 3600;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ServidorDePrueba.arrancar();
    }

    /**
     * The nanoTime in the email keeps every test user new, so recmembers from other tests on the
     * same server never mix in.
     */
    private int usuario() throws Exception {
        return ServidorDePrueba.crearUsuario("Sol", "sent" + System.nanoTime() + "@example.com", "c");
    }

    private MenuActivity abrirEnviados(int usuario) throws Exception {
        // commit() stores the user id and the help flag synchronously, so both are in place before
        // the activity is built.
        context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putInt("USER_ID", usuario).putBoolean("MOSTRAR_AYUDA", false).commit();
        // visible() attaches the window, which the later check on the map's size relies on.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(context, MenuActivity.class).putExtra("FRAGMENT", 2)).setup().visible().get();
        ListView lista = (ListView) menu.findViewById(R.id.listSent);
        // Stops waiting on either outcome: a list adapter, or the reload button becoming visible.
        // A failed load therefore does not hang the test.
        ServidorDePrueba.esperar(() -> lista.getAdapter() != null || menu.findViewById(R.id.buttonReload).getVisibility() == View.VISIBLE);
        return menu;
    }

    /**
     * Reads the titles of the adapter's items, leaving out the footer views counted at the end of
     * the adapter.
     */
    private static List<String> titulos(ListView lista) {
        List<String> titulos = new ArrayList<String>();
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; i < adapter.getCount() - lista.getFooterViewsCount(); i++) {
            titulos.add(((RecmemberModel) adapter.getItem(i)).getRecmemberTitle());
        }
        return titulos;
    }

    @Test
    public void listaOrdenaYMuestraElMapaDeLosEnviados() throws Exception {
        int usuario = usuario();
        long ahora = System.currentTimeMillis() / 1000;
        // Both dates are in seconds. The second is the send date, which comes back in milliseconds
        // as FECHA_FUTURA. The final flag is true for two uploads, and the map later shows two
        // markers.
        long medio = ServidorDePrueba.subir(usuario, "Medio", ahora - 2 * DIA, ahora + 9 * DIA, "[{\"name\":\"Zoe\",\"mail\":\"zoe@example.com\"}]", true);
        ServidorDePrueba.subir(usuario, "Nuevo", ahora - DIA, ahora + 20 * DIA, "[{\"name\":\"Ana\"}]", true);
        ServidorDePrueba.subir(usuario, "Viejo", ahora - 3 * DIA, ahora - DIA, "[{\"name\":\"Mia\",\"mail\":\"mia@example.com\"}]", false);
        MenuActivity menu = abrirEnviados(usuario);
        ListView lista = (ListView) menu.findViewById(R.id.listSent);
        assertEquals("[Nuevo, Medio, Viejo]", titulos(lista).toString());

        View fila = lista.getAdapter().getView(0, null, lista);
        TextView estado = (TextView) fila.findViewById(R.id.textStatus);
        // Nuevo's only recipient has no mail, so its row shows the pending text in the incompleto
        // colour. Viejo, whose send date is a day past, shows delivered.
        assertEquals(menu.getString(R.string.recmember_status_pendiente), estado.getText().toString());
        assertEquals(menu.getResources().getColor(R.color.incompletoColor), estado.getCurrentTextColor());
        assertEquals(menu.getString(R.string.recmember_status_entregado),
                ((TextView) lista.getAdapter().getView(2, null, lista).findViewById(R.id.textStatus)).getText().toString());

        Spinner orden = (Spinner) menu.findViewById(R.id.spinnerSortingByType);
        String[] esperado = {"[Nuevo, Medio, Viejo]", "[Viejo, Medio, Nuevo]", "[Nuevo, Viejo, Medio]"};
        // Criterion 0 comes last: the spinner starts on it, so selecting it first would not
        // reload, and the wait for a new adapter would never end.
        for (int criterio : new int[] {1, 2, 0}) {
            final ListAdapter anterior = lista.getAdapter();
            orden.setSelection(criterio);
            ServidorDePrueba.esperar(() -> lista.getAdapter() != anterior);
            assertEquals(esperado[criterio], titulos(lista).toString());
        }

        // the last reload that a selection queued lands first: it would put the list back
        FutureTask<Void> recargas = new FutureTask<Void>(() -> null);
        // SERIAL_EXECUTOR runs its tasks one at a time in order. Once this empty task has run,
        // every reload queued before it has finished its background work, and idling the main
        // looper then delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(recargas);
        recargas.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The toggle is visible because at least one recmember has a location; the next test
        // expects it GONE when none has.
        View toggle = menu.findViewById(R.id.toggleMapaLista);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutMapa).getVisibility());
        assertEquals(View.GONE, lista.getVisibility());
        SupportMapFragment fragmentoMapa = (SupportMapFragment) menu.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap mapa = fragmentoMapa.getMap();
        assertEquals(2, mapa.getMarkers().size());
        View vistaMapa = fragmentoMapa.getView();
        // The map view must sit inside layoutMarcoInterior and, after layout, be shown with a
        // non-zero size.
        assertSame(menu.findViewById(R.id.layoutMarcoInterior), vistaMapa.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vistaMapa.isShown());
        assertTrue(vistaMapa.getWidth() > 0 && vistaMapa.getHeight() > 0);
        // The info window of the second marker opens the editor for Medio, with its id and its
        // send date in milliseconds: (now + 9 days) * 1000.
        mapa.infoWindowClicked(mapa.getMarkers().get(1));
        Intent abierto = shadowOf(menu).getNextStartedActivity();
        assertEquals(RecmemberGuardarActivity.class.getName(), abierto.getComponent().getClassName());
        assertEquals("Medio", abierto.getStringExtra("TITULO"));
        assertEquals(medio, abierto.getLongExtra("ID_RECMEMBER", -1));
        assertEquals((ahora + 9 * DIA) * 1000, abierto.getLongExtra("FECHA_FUTURA", 0));

        toggle.performClick();
        // Back on the list, clicking the third row opens Viejo, with its recipients in name#mail
        // form and status 1.
        lista.performItemClick(lista.getChildAt(2), 2, 2);
        abierto = shadowOf(menu).getNextStartedActivity();
        assertEquals("Viejo", abierto.getStringExtra("TITULO"));
        assertEquals("Mia#mia@example.com", abierto.getStringExtra("DESTINATARIOS"));
        assertEquals(1, abierto.getIntExtra("STATUS", -1));

        // Opening the page also scheduled an alarm.
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void sinUbicacionElBotonDelMapaSigueOculto() throws Exception {
        int usuario = usuario();
        long ahora = System.currentTimeMillis() / 1000;
        ServidorDePrueba.subir(usuario, "Sin mapa", ahora, ahora + DIA, "[{\"name\":\"Eva\",\"mail\":\"eva@example.com\"}]", false);
        MenuActivity menu = abrirEnviados(usuario);
        assertEquals(1, titulos((ListView) menu.findViewById(R.id.listSent)).size());
        assertEquals(View.GONE, menu.findViewById(R.id.toggleMapaLista).getVisibility());
    }

    @Test
    public void elRecordatorioAvisaAUnaSemanaYNoADiezDias() throws Exception {
        NotificationManager notificaciones = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long ahora = System.currentTimeMillis() / 1000;
        int lejos = usuario();
        ServidorDePrueba.subir(lejos, "Diez", ahora, ahora + 10 * DIA, "[{\"name\":\"Leo\"}]", true);
        arrancarServicio(lejos);
        assertEquals(0, shadowOf(notificaciones).getAllNotifications().size());

        int cerca = usuario();
        ServidorDePrueba.subir(cerca, "Siete", ahora, ahora + 7 * DIA, "[{\"name\":\"Leo\"}]", true);
        arrancarServicio(cerca);
        ServidorDePrueba.esperar(() -> shadowOf(notificaciones).getAllNotifications().size() == 1);
    }

    /**
     * A fixed 300 ms pause is used because the first check expects no notification, and no
     * condition can signal that none will come.
     */
    private void arrancarServicio(int usuario) throws Exception {
        Intent intent = new Intent(context, AlarmService.class).putExtra("ID_USUARIO", usuario);
        Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
        Thread.sleep(300);
        ServidorDePrueba.esperar(() -> true);
    }
}
