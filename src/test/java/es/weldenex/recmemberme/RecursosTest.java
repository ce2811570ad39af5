/*
 * Checks that generated R ids resolve against the packaged resources.
 */
package es.weldenex.recmemberme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecursosTest {

    /**
     * Checks the app name, the number of entries in the sent-sort array (3) and that the menu
     * pager layout can be opened.
     */
    @Test
    public void losIdsDeRJavaResuelvenEnLosRecursosEmpaquetados() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Recmember", app.getString(R.string.app_name));
        assertEquals(3, app.getResources().getStringArray(R.array.recmember_sort_sent).length);
        assertNotNull(app.getResources().getLayout(R.layout.menu_pager_layout));
    }
}
