/*
 * Covers MenuActivity's pages, chosen by the FRAGMENT extra, plus AyudaActivity and
 * GoPremiumActivity, all against ServidorDePrueba. abrirMenu builds a new visible menu on each
 * call, so a test can change USER_PREFS between calls and see the result. IabHelper state is
 * static and reset in tearDown, which matters for the premium test that registers a purchase.
 */
package es.weldenex.recmemberme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.example.android.trivialdrivesample.util.IabHelper;

import es.weldenex.recmemberme.AyudaActivity;
import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.ServidorDePrueba;
import es.weldenex.recmemberme.daos.RecmemberDBDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main menu: pager pages, help, drafts, settings and going premium. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ServidorDePrueba.arrancar();
    }

    @After
    public void tearDown() {
        IabHelper.olvidarCompras();
    }

    /**
     * Every value these tests set or read lives in USER_PREFS.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }

    private MenuActivity abrirMenu(int pagina) throws Exception {
        // FRAGMENT picks the pager page shown on open; the tests use 0 for drafts and 3 for
        // settings.
        Intent intent = new Intent(context, MenuActivity.class).putExtra("FRAGMENT", pagina);
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, intent).setup().visible();
        ServidorDePrueba.esperar(() -> true);
        return controller.get();
    }

    private int crearUsuario(String email) throws Exception {
        // Every account gets the same display name, which the settings test later waits for in
        // editName2.
        return ServidorDePrueba.crearUsuario("Rosa", email, "clave");
    }

    @Test
    public void laPaginaDeBorradoresListaLosDelUsuarioOElVacio() throws Exception {
        int usuario = crearUsuario("drafts" + System.nanoTime() + "@example.com");
        prefs().edit().putInt("USER_ID", usuario).putBoolean("MOSTRAR_AYUDA", false).commit();
        MenuActivity vacio = abrirMenu(0);
        ListView lista = (ListView) vacio.findViewById(R.id.listDrafts);
        // With no drafts, the menu shows textSorry and hides the list.
        ServidorDePrueba.esperar(() -> vacio.findViewById(R.id.textSorry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lista.getVisibility());

        // Two drafts are stored, the second with user id 0. Both are expected in the list, so the
        // adapter count minus footer views must be 2.
        RecmemberDBDAO.guardarRecmember(null, null, "primero", usuario, 2, "uno", null, 0, null, "http://127.0.0.1:1/t.png", true, 4, "one.otf", context, 0);
        RecmemberDBDAO.guardarRecmember(null, null, "segundo", 0, 2, "dos", null, 0, null, "http://127.0.0.1:1/t.png", true, 4, "one.otf", context, 0);
        MenuActivity menu = abrirMenu(0);
        ListView borradores = (ListView) menu.findViewById(R.id.listDrafts);
        ServidorDePrueba.esperar(() -> borradores.getAdapter() != null);
        assertEquals(2, borradores.getAdapter().getCount() - borradores.getFooterViewsCount());

        // Clicking the first row opens RecmemberGuardarActivity, and other started Intents are
        // skipped. Its DESCRIPCION shows that the first row holds the draft saved last.
        borradores.performItemClick(borradores.getChildAt(0), 0, 0);
        Intent abierto = shadowOf(menu).getNextStartedActivity();
        while (abierto != null && !abierto.getComponent().getClassName().equals(RecmemberGuardarActivity.class.getName())) {
            abierto = shadowOf(menu).getNextStartedActivity();
        }
        assertEquals("segundo", abierto.getStringExtra("DESCRIPCION"));
    }

    @Test
    public void laAyudaSaleSoloLaPrimeraVez() throws Exception {
        // MOSTRAR_AYUDA is unset here, so the first menu starts AyudaActivity.
        MenuActivity primera = abrirMenu(1);
        assertEquals(AyudaActivity.class.getName(), shadowOf(primera).getNextStartedActivity().getComponent().getClassName());
        // Building the help screen once is enough for a second menu not to start it again.
        Robolectric.buildActivity(AyudaActivity.class).setup();
        MenuActivity segunda = abrirMenu(1);
        assertEquals(null, shadowOf(segunda).getNextStartedActivity());
    }

    @Test
    public void ajustesMuestranElBloqueSegunElUsuarioYLogoutVuelveAHome() throws Exception {
        // Help is turned off so that opening the menu does not start the help screen.
        prefs().edit().putBoolean("MOSTRAR_AYUDA", false).commit();
        MenuActivity invitado = abrirMenu(3);
        assertEquals(3, ((android.support.v4.view.ViewPager) invitado.findViewById(R.id.pagerMenu)).getCurrentItem());
        // Without USER_ID, page 3 shows the guest block and its grandparent container, and hides
        // the container of the start button.
        assertEquals(View.VISIBLE, ((View) invitado.findViewById(R.id.layoutNoRegistrado).getParent().getParent()).getVisibility());
        assertEquals(View.GONE, ((View) invitado.findViewById(R.id.buttonStart).getParent()).getVisibility());
        assertEquals(View.VISIBLE, invitado.findViewById(R.id.layoutNoRegistrado).getVisibility());
        assertEquals(View.GONE, invitado.findViewById(R.id.layoutRegistrado).getVisibility());

        // With a stored USER_ID the same page shows the registered block instead, and editName2
        // fills from the server with the name given at creation.
        prefs().edit().putInt("USER_ID", crearUsuario("rosa" + System.nanoTime() + "@example.com")).commit();
        MenuActivity registrado = abrirMenu(3);
        assertEquals(View.GONE, registrado.findViewById(R.id.layoutNoRegistrado).getVisibility());
        assertEquals(View.VISIBLE, registrado.findViewById(R.id.layoutRegistrado).getVisibility());
        ServidorDePrueba.esperar(() -> "Rosa".contentEquals(((android.widget.TextView) registrado.findViewById(R.id.editName2)).getText()));

        // Checking the box stores the string DONT_SAVE_COPY under the key of the same name.
        registrado.findViewById(R.id.checkSave).performClick();
        assertEquals("DONT_SAVE_COPY", prefs().getString("DONT_SAVE_COPY", null));

        // Logout writes USER_ID -1 and starts HomeActivity with FLAG_ACTIVITY_CLEAR_TASK set.
        registrado.findViewById(R.id.buttonLogout).performClick();
        assertEquals(-1, prefs().getInt("USER_ID", 0));
        Intent home = shadowOf(registrado).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void hacersePremiumSinPagarNoConcedeNadaYPagandoSiRegistraLaSuscripcion() throws Exception {
        prefs().edit().putInt("USER_ID", crearUsuario("prem" + System.nanoTime() + "@example.com")).commit();
        GoPremiumActivity premium = Robolectric.buildActivity(GoPremiumActivity.class).setup().get();
        // Without a purchase in IabHelper, the month button shows the error toast and writes
        // neither PREMIUM nor PREMIUM_UNTIL.
        premium.findViewById(R.id.buttonGoPremium).performClick();
        premium.findViewById(R.id.buttonMonth).performClick();
        ServidorDePrueba.esperar(() -> ShadowToast.showedToast(premium.getString(R.string.premium_error)));
        assertEquals(0, prefs().getInt("PREMIUM", 0));
        assertEquals(0L, prefs().getLong("PREMIUM_UNTIL", 0L));

        // After comprarParaPrueba, the same button stores a future PREMIUM_UNTIL, sets PREMIUM to
        // 1 and finishes the screen.
        IabHelper.comprarParaPrueba("7123456");
        premium.findViewById(R.id.buttonMonth).performClick();
        ServidorDePrueba.esperar(() -> prefs().getLong("PREMIUM_UNTIL", 0L) > System.currentTimeMillis());
        assertEquals(1, prefs().getInt("PREMIUM", 0));
        assertTrue(premium.isFinishing());
    }

    @Test
    public void elSelloPremiumSigueLaCompraDeFacturacion() throws Exception {
        int usuario = crearUsuario("sello" + System.nanoTime() + "@example.com");
        // PREMIUM is preset to 1 with no billing purchase; opening the menu must reset it to 0 and
        // keep the premium seal hidden.
        prefs().edit().putInt("USER_ID", usuario).putBoolean("MOSTRAR_AYUDA", false).putInt("PREMIUM", 1).commit();
        MenuActivity menu = abrirMenu(1);
        assertEquals(0, prefs().getInt("PREMIUM", 1));
        assertFalse(menu.findViewById(R.id.imagePagerSelloPremium).getVisibility() == View.VISIBLE);
    }
}
