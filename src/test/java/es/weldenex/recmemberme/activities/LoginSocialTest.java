/*
 * Signs in through LoginActivity with Facebook and Twitter, then checks which screen follows and
 * what is written to USER_PREFS. Each test sets JVM-wide system properties before clicking a
 * sign-in button. tearDown clears the full list of keys so no value reaches the next test. The
 * Twitter test also covers the browser step: it opens the sign-in URL itself and sends the
 * callback into a new LoginActivity.
 */
package es.weldenex.recmemberme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.ServidorDePrueba;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Facebook and Twitter sign-in through the real LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginSocialTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so ServidorDePrueba is started before any sign-in click.
        ServidorDePrueba.arrancar();
    }

    @After
    public void tearDown() {
        // System properties last for the whole JVM, so every key any test sets is cleared here.
        for (String p : new String[] {"facebook.id", "facebook.first_name", "facebook.last_name", "facebook.email", "facebook.cancel", "twitter.id", "twitter.name"}) {
            System.clearProperty(p);
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }

    private static Intent siguiente(LoginActivity login) throws Exception {
        // peekNextStartedActivity leaves the Intent in place while waiting, so
        // getNextStartedActivity can still take it afterwards.
        ServidorDePrueba.esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void facebookIniciaSesionYAbreElMenuConTipo2() throws Exception {
        // The nanoTime suffix gives each run a new Facebook id.
        System.setProperty("facebook.id", "fb" + System.nanoTime());
        System.setProperty("facebook.first_name", "Lola");
        System.setProperty("facebook.last_name", "Ruiz");
        System.setProperty("facebook.email", "lola@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonLoginFacebook).performClick();
        assertEquals(MenuActivity.class.getName(), siguiente(login).getComponent().getClassName());
        // Facebook sign-in is stored as USER_TYPE 2, and Twitter below as 3; USER_NAME holds the
        // first name only.
        assertEquals(2, prefs().getInt("USER_TYPE", 0));
        assertEquals("Lola", prefs().getString("USER_NAME", null));
        // A positive USER_ID shows that the server returned an account.
        assertTrue(prefs().getInt("USER_ID", -1) > 0);
    }

    @Test
    public void facebookSinRedAvisaYConComillasEnElNombreEntra() throws Exception {
        System.setProperty("facebook.id", "fb" + System.nanoTime());
        System.setProperty("facebook.first_name", "Lola \"Lo\"");
        System.setProperty("facebook.last_name", "Ruiz");
        System.setProperty("facebook.email", "lo@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The try/finally restores the network even if the assertion fails, since the second click
        // below needs it.
        ServidorDePrueba.cortarRedTrasLaHora(true);
        try {
            login.findViewById(R.id.buttonLoginFacebook).performClick();
            ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
            assertEquals(login.getString(R.string.general_no_internet), ShadowToast.getTextOfLatestToast());
        } finally {
            ServidorDePrueba.cortarRedTrasLaHora(false);
        }
        // The same login screen can retry after the failure, and a first name with quotes is
        // stored exactly as given.
        login.findViewById(R.id.buttonLoginFacebook).performClick();
        assertEquals(MenuActivity.class.getName(), siguiente(login).getComponent().getClassName());
        assertEquals("Lola \"Lo\"", prefs().getString("USER_NAME", null));
    }

    @Test
    public void facebookCanceladoAvisaDelError() throws Exception {
        // With facebook.cancel set, the error toast must appear and USER_ID stays at the -1
        // default.
        System.setProperty("facebook.cancel", "true");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonLoginFacebook).performClick();
        ServidorDePrueba.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.error_fb_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, prefs().getInt("USER_ID", -1));
    }

    @Test
    public void twitterPasaPorElNavegadorYLaSegundaVezUsaElNombreGuardado() throws Exception {
        // The remainder modulo 1,000,000,000 keeps the id to at most nine digits.
        String id = String.valueOf(System.nanoTime() % 1000000000L);
        System.setProperty("twitter.id", id);
        System.setProperty("twitter.name", "Tomas");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonLoginTwitter).performClick();
        // The first click starts a browser view Intent instead of the menu.
        Intent navegador = siguiente(login);
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());

        // The browser: the account accepts and Twitter answers the verifier to the callback
        String verificador;
        // Reads the first whitespace-delimited token of the page and keeps what follows the first
        // '='; a token oauth_verifier=abc gives abc.
        try (InputStream in = new URL(navegador.getDataString()).openStream()) {
            verificador = new Scanner(in).next().split("=")[1];
        }
        Intent retorno = new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://t4jsample?oauth_verifier=" + verificador));
        // The manifest must route the oauth callback URL to LoginActivity, which the next line
        // builds with that Intent.
        assertEquals(LoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(retorno, 0).activityInfo.name);
        LoginActivity vuelta = Robolectric.buildActivity(LoginActivity.class, retorno).setup().get();
        assertEquals(MenuActivity.class.getName(), siguiente(vuelta).getComponent().getClassName());
        assertEquals(3, prefs().getInt("USER_TYPE", 0));
        assertEquals("Tomas", prefs().getString("USER_NAME", null));
        int usuario = prefs().getInt("USER_ID", -1);

        // Clearing USER_ID forces a new sign-in. The second Twitter click goes straight to the
        // menu with no data and no browser step, and restores the same user id.
        prefs().edit().putInt("USER_ID", -1).commit();
        LoginActivity otra = Robolectric.buildActivity(LoginActivity.class).setup().get();
        otra.findViewById(R.id.buttonLoginTwitter).performClick();
        Intent menu = siguiente(otra);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertNull(menu.getData());
        assertEquals(usuario, prefs().getInt("USER_ID", -1));
    }
}
