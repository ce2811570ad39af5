/*
 * Stores drafts for users 5, 0 and 9 with guardar. It then checks that obtenerDrafts returns only
 * the given user's drafts, can narrow to one draft id or by its last argument, reflects
 * modificarRecmember, and returns null after eliminarRecmember. The second test round-trips a
 * recipient list through its text form and tries validarEmail on good and bad addresses.
 */
package es.weldenex.recmemberme.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.weldenex.recmemberme.models.EmailModel;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Drafts in the real SQLite, recipients as text and the email rule. */
@RunWith(RobolectricTestRunner.class)
public class RecmemberDBDAOTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves a draft with fixed media, template and font values and returns the new row id; only
     * the user, the title (also copied into the text) and the last flag vary.
     */
    private long guardar(int usuario, String titulo, Integer temporal) {
        return RecmemberDBDAO.guardarRecmember("/foto.jpg", null, "texto " + titulo, usuario, 2, titulo, "/orig.jpg", 0, null,
                "http://plantilla.png", true, 4, "one.otf", context, temporal);
    }

    @Test
    public void borradoresSeGuardanModificanListanYEliminan() throws Exception {
        long propio = guardar(5, "propio", 0);
        long deInvitado = guardar(0, "invitado", 0);
        guardar(9, "ajeno", 0);
        long temporal = guardar(5, "temporal", 1);

        List<RecmemberModel> delUsuario = RecmemberDBDAO.obtenerDrafts(5, context, null, null);
        assertEquals(3, delUsuario.size());
        // The draft saved with flag 1 comes first in user 5's list, and passing 1 as the last
        // filter keeps one of the three.
        assertEquals(temporal, delUsuario.get(0).getRecmemberId().longValue());
        assertEquals(1, RecmemberDBDAO.obtenerDrafts(0, context, null, null).size());
        assertEquals(deInvitado, RecmemberDBDAO.obtenerDrafts(0, context, null, null).get(0).getRecmemberId().longValue());
        assertEquals(1, RecmemberDBDAO.obtenerDrafts(5, context, null, 1).size());

        // modificarRecmember returns true here; the re-read draft then has the new title and
        // video, isFoto 0 and isFree false.
        assertTrue(RecmemberDBDAO.modificarRecmember("/nueva.jpg", "/video.mp4", "otro texto", 5, 2, "cambiado", "/orig.jpg", 1, null,
                "http://plantilla.png", propio, false, 4, context, 0));
        RecmemberModel modificado = RecmemberDBDAO.obtenerDrafts(5, context, (int) propio, null).get(0);
        assertEquals("cambiado", modificado.getRecmemberTitle());
        assertEquals("/video.mp4", modificado.getRecmemberVideo());
        assertEquals(0, modificado.getRecmemberIsFoto().intValue());
        assertFalse(modificado.isFree());

        RecmemberDBDAO.eliminarRecmember(propio, context);
        // Looking up a deleted id gives null, not an empty list, and user 5's count drops from 3
        // to 2.
        assertNull(RecmemberDBDAO.obtenerDrafts(5, context, (int) propio, null));
        assertEquals(2, RecmemberDBDAO.obtenerDrafts(5, context, null, null).size());
    }

    @Test
    public void destinatariosSobrevivenAlTextoYElEmailSeValida() {
        // Entries are split by ';' and a name from its mail by '#'. "Luis" gets a null mail, and
        // "Eva#" is written back as "Eva" without the '#'.
        List<EmailModel> destinatarios = RecmemberUtils.string2Destinatarios("Ana#ana@example.com;Luis;Eva#");
        assertEquals(3, destinatarios.size());
        assertEquals("ana@example.com", destinatarios.get(0).getMail());
        assertNull(destinatarios.get(1).getMail());
        assertEquals("Eva", destinatarios.get(2).getName());
        assertEquals("Ana#ana@example.com;Luis;Eva", RecmemberUtils.destinatarios2String(destinatarios));
        assertTrue(RecmemberUtils.string2Destinatarios("").isEmpty());

        assertTrue(RecmemberUtils.validarEmail("ana.maria+1@mail.example.com"));
        assertFalse(RecmemberUtils.validarEmail("a@b"));
        assertFalse(RecmemberUtils.validarEmail("ana@@example.com"));
        assertFalse(RecmemberUtils.validarEmail(" ana@example.com"));
    }
}
