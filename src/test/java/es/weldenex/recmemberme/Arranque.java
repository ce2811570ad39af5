/*
 * Walks through the app screen by screen, following the activity each screen starts, up to ten
 * screens. It starts the test server first so the app's server addresses point at it. It then
 * resolves the launcher activity from the manifest. Each screen is built, given one pass of the
 * main looper and saved as a PNG.
 */
package es.weldenex.recmemberme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README), not part of the test run: starts the server stand-in, then the application
 * and the manifest's launcher activity as a tap on the icon would, follows each activity that a
 * screen starts and writes a PNG of every screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // Must run before any app class reads its server address, because RecmemberConstants reads
        // the recmember.server property once.
        ServidorDePrueba.arrancar();
        Intent icono = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher match and throws when the manifest declares none.
        ResolveInfo lanzador = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(icono, 0).get(0);
        Intent siguiente = icono.setClassName(lanzador.activityInfo.packageName, lanzador.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File carpeta = new File("target/screens");
        carpeta.mkdirs();
        // Stops when a screen starts nothing or after ten screens; files are named by step and
        // class, for example "1-SplashActivity.png".
        for (int pantalla = 1; siguiente != null && pantalla <= 10; pantalla++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(siguiente.getComponent().getClassName());
            // setup drives the activity through create, start and resume, as a real launch would.
            Activity activity = Robolectric.buildActivity(clase, siguiente).setup().get();
            // A condition that is already true makes esperar idle the main looper once, running
            // whatever the new screen posted.
            ServidorDePrueba.esperar(() -> true);
            File png = new File(carpeta, pantalla + "-" + clase.getSimpleName() + ".png");
            guardar(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + png);
            // Returns null when the screen started no activity, which ends the loop.
            siguiente = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void guardar(View vista, File png) throws Exception {
        // The bitmap matches the laid-out decor view; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
