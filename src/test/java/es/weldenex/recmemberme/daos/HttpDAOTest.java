/*
 * Runs HttpDAO against the local ServidorDePrueba server, with a Robolectric AboutActivity as the
 * activity argument. One test covers each area: accounts (signup, login, password recovery),
 * templates grouped by category, recmembers uploaded straight to the server and then listed and
 * updated, and subscription types. Nearly every request takes a token that token() builds just
 * before the call from the server's current time, so no token is reused between requests. Success
 * is read as a null error code, and failure as a specific code such as 100, 101 or 122.
 */
package es.weldenex.recmemberme.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Toast;

import es.weldenex.recmemberme.ServidorDePrueba;
import es.weldenex.recmemberme.activities.AboutActivity;
import es.weldenex.recmemberme.asynctasks.GetSubscriptionTypeTask;
import es.weldenex.recmemberme.models.CategoriaModel;
import es.weldenex.recmemberme.models.CreateUserResponseModel;
import es.weldenex.recmemberme.models.EmailModel;
import es.weldenex.recmemberme.models.GetRecmembersResponseModel;
import es.weldenex.recmemberme.models.GetSubscriptionTypeResponseModel;
import es.weldenex.recmemberme.models.GetTemplatesResponseModel;
import es.weldenex.recmemberme.models.LogInUserPasswordResponseModel;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.models.SetSendDateResponseModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpDAOTest {

    /**
     * Passed to every HttpDAO call and to the task; it is rebuilt before each test, after the
     * server is up.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before any request of each test; the template paths checked later point to this
        // server's loopback address.
        ServidorDePrueba.arrancar();
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /**
     * Fetches the server time with HttpDAO.getTime and converts it with timestamp2token; a token
     * not made this way, such as "falso", is answered with code 101.
     */
    private String token() throws Exception {
        return RecmemberUtils.timestamp2token(HttpDAO.getTime(activity).getCurrentTime().toString());
    }

    /**
     * Signs up Ana with password "secreto" and returns the new user's id; the server's error
     * message is the assertion text, so a failed signup shows why.
     */
    private int crearUsuario(String email) throws Exception {
        CreateUserResponseModel alta = HttpDAO.createUser(token(), "Ana", 1, email, "secreto", activity);
        assertNull(alta.getErrorMessage(), alta.getErrorCode());
        return alta.getUserId();
    }

    @Test
    public void altaLoginYRecuperacionDeContrasena() throws Exception {
        int id = crearUsuario("ana@example.com");

        LogInUserPasswordResponseModel login = HttpDAO.logInUserPassword(token(), "ana@example.com", "secreto", activity);
        assertNull(login.getErrorCode());
        assertEquals(id, login.getUserId().intValue());
        assertEquals("Ana", login.getUserName());

        // A second signup with the same email fails with 100 even with another password, a wrong
        // password gives 122, and password recovery returns an error code only for the unknown
        // email.
        assertEquals(100, HttpDAO.createUser(token(), "Ana", 1, "ana@example.com", "x", activity).getErrorCode().intValue());
        assertEquals(122, HttpDAO.logInUserPassword(token(), "ana@example.com", "mala", activity).getErrorCode().intValue());
        assertNull(HttpDAO.passwordRecovery(token(), "ana@example.com", "es", activity).getErrorCode());
        assertNotNull(HttpDAO.passwordRecovery(token(), "nadie@example.com", "es", activity).getErrorCode());
        assertEquals(101, HttpDAO.logInUserPassword("falso", "ana@example.com", "secreto", activity).getErrorCode().intValue());
    }

    @Test
    public void plantillasAgrupadasPorCategoriaYOrdenadasPorNombre() throws Exception {
        GetTemplatesResponseModel respuesta = HttpDAO.getTemplates(token(), activity);
        assertNull(respuesta.getErrorCode());
        // Five categories are expected, the first with id 15; its template names must come back in
        // string order, where "Balloons nophoto1" < "Cake" < "Party".
        assertEquals(5, respuesta.getCategorias().size());
        CategoriaModel primera = respuesta.getCategorias().get(0);
        assertEquals(15, primera.getIdCategory().intValue());
        List<String> nombres = new ArrayList<String>();
        for (int i = 0; i < primera.getTemplates().size(); i++) {
            nombres.add(primera.getTemplates().get(i).getName());
        }
        assertEquals("[Balloons nophoto1, Cake, Party]", nombres.toString());
        assertTrue(primera.getTemplates().get(0).getPathTemplate().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void recmemberSubidoSeListaYSusEmailsYFechaCambian() throws Exception {
        int id = crearUsuario("luis@example.com");
        // Dates are uploaded in seconds: one week ahead is now plus 7*24*3600 = 604800 s. The
        // model returns dates in milliseconds, hence futuro * 1000 below.
        long futuro = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
        long idCompleto = ServidorDePrueba.subir(id, "Completo", futuro, "[{\"name\":\"Eva\",\"mail\":\"eva@example.com\"}]");
        // Pepe has no mail, so this recmember is listed with status 2 and is the only pending one,
        // while Eva's complete recmember has status 0.
        long idPendiente = ServidorDePrueba.subir(id, "Pendiente", futuro, "[{\"name\":\"Pepe\"}]");

        GetRecmembersResponseModel todos = HttpDAO.getRecmembers(token(), id, activity);
        assertEquals(2, todos.getRecmembers().size());
        RecmemberModel completo = todos.getRecmembers().get(0);
        assertEquals("Completo", completo.getRecmemberTitle());
        assertEquals(futuro * 1000, completo.getRecmemberSendDate().longValue());
        assertEquals(0, completo.getRecmemberStatus().intValue());
        assertEquals(2, todos.getRecmembers().get(1).getRecmemberStatus().intValue());

        GetRecmembersResponseModel pendientes = HttpDAO.getPendingRecmembers(token(), id, activity);
        assertEquals(1, pendientes.getRecmembers().size());
        assertEquals(idPendiente, pendientes.getRecmembers().get(0).getRecmemberId().longValue());

        EmailModel pepe = new EmailModel();
        pepe.setName("Pepe");
        pepe.setMail("pepe@example.com");
        List<EmailModel> emails = new ArrayList<EmailModel>();
        emails.add(pepe);
        // Giving Pepe a mail moves the recmember to status 0 and empties the pending list.
        SetSendDateResponseModel cambio = HttpDAO.setEmailRecmember(token(), idPendiente, emails, activity);
        assertNull(cambio.getErrorCode());
        assertEquals(0, cambio.getRecmember().getRecmemberStatus().intValue());
        assertEquals(0, HttpDAO.getPendingRecmembers(token(), id, activity).getRecmembers().size());

        // A send date one hour in the past (now minus 3600 s) gives status 1, both in the reply
        // and in the next listing.
        long pasado = System.currentTimeMillis() / 1000 - 3600;
        SetSendDateResponseModel fecha = HttpDAO.setSendDate(token(), id, idCompleto, pasado, activity);
        assertEquals(1, fecha.getRecmember().getRecmemberStatus().intValue());
        assertEquals(pasado * 1000, fecha.getRecmember().getRecmemberSendDate().longValue());
        assertEquals(1, HttpDAO.getRecmembers(token(), id, activity).getRecmembers().get(0).getRecmemberStatus().intValue());
    }

    @Test
    public void tipoDeSuscripcionDesdeElFicheroDeDatos() throws Exception {
        GetSubscriptionTypeResponseModel respuesta = HttpDAO.getSubscriptionType(token(), activity);
        assertNull(respuesta.getErrorMessage());
        assertEquals(2, respuesta.getListaSuscripciones().size());
        assertEquals("7123457", respuesta.getListaSuscripciones().get(1).getIdgplay());

        // Runs the same request through GetSubscriptionTypeTask with a null second argument and
        // waits until its status is FINISHED; by then no toast may have been shown.
        final GetSubscriptionTypeTask tarea = new GetSubscriptionTypeTask(activity, null);
        tarea.execute("");
        ServidorDePrueba.esperar(() -> tarea.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(ShadowToast.getLatestToast());
    }
}
