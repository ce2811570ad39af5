/*
 * Checks the app's way in: the start screen, home, account creation, email login, password
 * recovery and welcome, against the test server that ServidorDePrueba starts. Accounts are created
 * on the server with unique addresses, and each screen's next screen is read from Robolectric's
 * started-intent queue. The user id and name stored under USER_PREFS show whether a login or
 * sign-up took effect, and -1 shows that none did.
 */
package es.weldenex.recmemberme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.ServidorDePrueba;
import es.weldenex.recmemberme.WelcomeActivity;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, home, create account, email login, password recovery and welcome. */
@RunWith(RobolectricTestRunner.class)
public class EntradaTest {

    /**
     * Static, so it keeps counting across tests; together with nanoTime it keeps every generated
     * address distinct, so accounts from different tests never collide.
     */
    private static int contador;

    @Before
    public void setUp() throws Exception {
        ServidorDePrueba.arrancar();
    }

    private static String emailNuevo() {
        return "user" + (contador++) + "-" + System.nanoTime() + "@example.com";
    }

    private static void crearEnServidor(String email, String password) throws Exception {
        // Every account made here has the name Eva, which the login test reads back.
        ServidorDePrueba.crearUsuario("Eva", email, password);
    }

    /**
     * peek waits without consuming; the get that follows then takes that intent off the queue, so
     * each call returns the next screen once.
     */
    private static Intent siguiente(Activity activity) throws Exception {
        ServidorDePrueba.esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String mensajeDelDialogo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void elArranqueAbreHomeSinUsuarioYElMenuConUsuario() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no stored USER_ID the start screen opens home; once USER_ID 7 is stored it opens
        // the menu.
        assertEquals(HomeActivity.class.getName(), siguiente(splash).getComponent().getClassName());

        RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putInt("USER_ID", 7).commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MenuActivity.class.getName(), siguiente(splash).getComponent().getClassName());
    }

    @Test
    public void homeLlevaALoginAltaMenuYAcercaDe() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // botones and destinos are matched by index, so entry i must lead to destinos[i].
        int[] botones = {R.id.buttonLogin, R.id.buttonLlave, R.id.buttonSkip, R.id.buttonAbout};
        Class<?>[] destinos = {LoginActivity.class, RegisterActivity.class, MenuActivity.class, AboutActivity.class};
        for (int i = 0; i < botones.length; i++) {
            home.findViewById(botones[i]).performClick();
            assertEquals(destinos[i].getName(), siguiente(home).getComponent().getClassName());
        }
    }

    @Test
    public void altaDeCuentaSaludaPorNombreYLlegaAlMenu() throws Exception {
        String email = emailNuevo();
        RegisterActivity alta = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) alta.findViewById(R.id.editName)).setText("Marta");
        ((EditText) alta.findViewById(R.id.editLogin)).setText(email);
        ((EditText) alta.findViewById(R.id.editPass)).setText("clave1");
        alta.findViewById(R.id.buttonCreate).performClick();
        // Create without the terms box checked shows the terms dialog and does not register.
        assertEquals(alta.getString(R.string.menu_register_terms_accept), mensajeDelDialogo());

        ((CheckBox) alta.findViewById(R.id.checkBoxTC)).setChecked(true);
        alta.findViewById(R.id.buttonCreate).performClick();
        Intent bienvenida = siguiente(alta);
        // A positive stored user id shows that the sign-up was saved; the welcome text ends with
        // the name and an exclamation mark.
        assertTrue(RecmemberUtils.getUserIdInApp(alta) > 0);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, bienvenida).setup().get();
        assertEquals(welcome.getString(R.string.welcome_welcome) + " Marta!", ((TextView) welcome.findViewById(R.id.welcome1)).getText().toString());
        // Each welcome button is checked against the screen it starts, taken in turn from the
        // queue.
        welcome.findViewById(R.id.buttonBecome).performClick();
        assertEquals(GoPremiumActivity.class.getName(), siguiente(welcome).getComponent().getClassName());
        welcome.findViewById(R.id.buttonGoOn).performClick();
        assertEquals(MenuActivity.class.getName(), siguiente(welcome).getComponent().getClassName());
    }

    @Test
    public void altaConEmailExistenteDaSuError() throws Exception {
        String email = emailNuevo();
        crearEnServidor(email, "x");
        RegisterActivity alta = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) alta.findViewById(R.id.editName)).setText("Otra");
        ((EditText) alta.findViewById(R.id.editLogin)).setText(email);
        ((EditText) alta.findViewById(R.id.editPass)).setText("y");
        ((CheckBox) alta.findViewById(R.id.checkBoxTC)).setChecked(true);
        alta.findViewById(R.id.buttonCreate).performClick();
        // Waits for any toast, since the server's answer arrives after the click returns; the user
        // id must stay -1.
        ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(alta.getString(R.string.error_already_exits), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, RecmemberUtils.getUserIdInApp(alta));
    }

    @Test
    public void loginConEmailYContrasenaGuardaElUsuarioYAbreElMenu() throws Exception {
        String email = emailNuevo();
        crearEnServidor(email, "clave2");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editLogin)).setText(email);
        ((EditText) login.findViewById(R.id.editPass)).setText("clave2");
        login.findViewById(R.id.buttonSign).performClick();
        Intent menu = siguiente(login);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(RecmemberUtils.getUserIdInApp(login) > 0);
        // The stored name comes from the server account, not from anything typed on this screen.
        assertEquals("Eva", login.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).getString("USER_NAME", null));
    }

    @Test
    public void loginRechazaCamposVaciosEmailMalFormadoYContrasenaErronea() throws Exception {
        String email = emailNuevo();
        crearEnServidor(email, "buena");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText editLogin = (EditText) login.findViewById(R.id.editLogin);
        EditText editPass = (EditText) login.findViewById(R.id.editPass);

        // Empty fields are caught before any server call, then a malformed address is caught, and
        // only a wrong password needs the server.
        login.findViewById(R.id.buttonSign).performClick();
        assertEquals(login.getString(R.string.login_fill_fields), mensajeDelDialogo());

        editLogin.setText("a@b");
        editPass.setText("buena");
        login.findViewById(R.id.buttonSign).performClick();
        assertEquals(login.getString(R.string.general_verifica_email), mensajeDelDialogo());

        editLogin.setText(email);
        editPass.setText("mala");
        login.findViewById(R.id.buttonSign).performClick();
        ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.rmmain_access_no_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, RecmemberUtils.getUserIdInApp(login));
    }

    @Test
    public void comillasYBarrasEnNombreYContrasenaNoImpidenAltaNiLogin() throws Exception {
        String email = emailNuevo();
        // The name and password contain quotes and a trailing backslash; sign-up and login must
        // both work, and the name must be stored unchanged.
        RegisterActivity alta = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) alta.findViewById(R.id.editName)).setText("Ana \"Nani\"");
        ((EditText) alta.findViewById(R.id.editLogin)).setText(email);
        ((EditText) alta.findViewById(R.id.editPass)).setText("mi\"clave\\");
        ((CheckBox) alta.findViewById(R.id.checkBoxTC)).setChecked(true);
        alta.findViewById(R.id.buttonCreate).performClick();
        assertEquals(WelcomeActivity.class.getName(), siguiente(alta).getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editLogin)).setText(email);
        ((EditText) login.findViewById(R.id.editPass)).setText("mi\"clave\\");
        login.findViewById(R.id.buttonSign).performClick();
        assertEquals(MenuActivity.class.getName(), siguiente(login).getComponent().getClassName());
        assertEquals("Ana \"Nani\"", login.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).getString("USER_NAME", null));
    }

    @Test
    public void sinRedTrasLaHoraAltaLoginYOlvidoAvisan() throws Exception {
        String email = emailNuevo();
        crearEnServidor(email, "w");
        RegisterActivity alta = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Turned on inside try and always turned off in finally, so later tests get the network
        // back.
        ServidorDePrueba.cortarRedTrasLaHora(true);
        try {
            ((EditText) alta.findViewById(R.id.editName)).setText("Noa");
            ((EditText) alta.findViewById(R.id.editLogin)).setText(emailNuevo());
            ((EditText) alta.findViewById(R.id.editPass)).setText("v");
            ((CheckBox) alta.findViewById(R.id.checkBoxTC)).setChecked(true);
            alta.findViewById(R.id.buttonCreate).performClick();
            ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
            assertEquals(alta.getString(R.string.general_no_internet), ShadowToast.getTextOfLatestToast());

            ((EditText) login.findViewById(R.id.editLogin)).setText(email);
            ((EditText) login.findViewById(R.id.editPass)).setText("w");
            // Clears the toast from the previous step, so the wait below ends only on the toast
            // from this one.
            ShadowToast.reset();
            login.findViewById(R.id.buttonSign).performClick();
            ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
            assertEquals(login.getString(R.string.general_no_internet), ShadowToast.getTextOfLatestToast());

            ShadowToast.reset();
            login.findViewById(R.id.buttonForgot).performClick();
            ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
            assertEquals(login.getString(R.string.general_no_internet), ShadowToast.getTextOfLatestToast());
            // None of the three failures may store a user id.
            assertEquals(-1, RecmemberUtils.getUserIdInApp(login));
        } finally {
            ServidorDePrueba.cortarRedTrasLaHora(false);
        }
    }

    @Test
    public void olvidoDeContrasenaConEmailConocidoYVacio() throws Exception {
        String email = emailNuevo();
        crearEnServidor(email, "z");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Forgot with no address shows a dialog at once; with a known address the server sends the
        // email and a toast confirms it.
        login.findViewById(R.id.buttonForgot).performClick();
        assertEquals(login.getString(R.string.login_fill_email), mensajeDelDialogo());

        ((EditText) login.findViewById(R.id.editLogin)).setText(email);
        login.findViewById(R.id.buttonForgot).performClick();
        ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.login_email_sent), ShadowToast.getTextOfLatestToast());
    }
}
