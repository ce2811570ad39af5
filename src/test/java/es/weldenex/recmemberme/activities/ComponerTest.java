/*
 * Drives the template picker, the compose screen, the title and text editor, and the crop screen
 * under Robolectric, against the test server that ServidorDePrueba starts. Screens are built by
 * hand from the intents the previous screen started, and results are fed back with receiveResult,
 * so each step runs in the order a user would go through it. Two fake content providers stand in
 * for the gallery and the phone's media store. Progress is watched through the .jpg files in the
 * app's external files folder and through the drafts table read with RecmemberDBDAO.
 */
package es.weldenex.recmemberme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import es.weldenex.recmemberme.ProveedorDePrueba;
import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.ServidorDePrueba;
import es.weldenex.recmemberme.daos.RecmemberDBDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Picking a template and composing: templates screen, compose screen, title editor and crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponerTest {

    /** The gallery's content provider: answers the file path of the picked item. */
    public static class Galeria extends ProveedorDePrueba {
        /**
         * Path that the next gallery query answers with. elegirDeGaleria sets it just before it
         * delivers a pick result, and it is shared by every test because it is static; null gives
         * a row whose DATA column is null.
         */
        static String ruta;

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orden) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {ruta});
            return cursor;
        }
    }

    /** The phone's media provider: registers the file a camera is to write and answers its address. */
    public static class Medios extends ProveedorDePrueba {
        /**
         * Answers no cursor at all for any lookup, so only call() supplies data from this
         * provider.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orden) {
            return null;
        }

        /**
         * Wraps the string argument as a file Uri under EXTRA_STREAM, so whatever path is passed
         * in comes straight back as the address of the file to write.
         */
        @Override public android.os.Bundle call(String metodo, String ruta, android.os.Bundle extras) {
            android.os.Bundle respuesta = new android.os.Bundle();
            respuesta.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(ruta)));
            return respuesta;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; later tests read the server's base address from the same call
        // through direccion().
        ServidorDePrueba.arrancar();
        Robolectric.setupContentProvider(Galeria.class, "galeria");
        ResolveInfo galeria = new ResolveInfo();
        galeria.activityInfo = new ActivityInfo();
        galeria.activityInfo.packageName = "com.example.gallery";
        galeria.activityInfo.name = "Gallery";
        // Registers an activity for ACTION_PICK, so package manager lookups for a pick intent find
        // one handler.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), galeria);
    }

    /**
     * Sends a down and an up at (50, 50), 50 ms apart, then idles the main looper for up to one
     * second so handlers posted by the tap run before the caller checks for a started activity.
     */
    private static void tocar(View vista) {
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Waits until the 15 pager has an adapter before returning, because the tests read page counts
     * and tap pages as soon as they get the screen back.
     */
    private RecmemberFragmentActivity plantillas() throws Exception {
        RecmemberFragmentActivity plantillas = Robolectric.buildActivity(RecmemberFragmentActivity.class).setup().visible().get();
        ViewPager pager = (ViewPager) plantillas.findViewById(R.id.pagerTemplates15);
        ServidorDePrueba.esperar(() -> pager.getAdapter() != null);
        return plantillas;
    }

    /**
     * Taps the current page of the 15 pager on a fresh templates screen and returns the intent
     * that tap started, or null if it started none.
     */
    private Intent abrirComponer() throws Exception {
        RecmemberFragmentActivity plantillas = plantillas();
        tocar(plantillas.findViewById(R.id.pagerTemplates15));
        return shadowOf(plantillas).getNextStartedActivity();
    }

    /**
     * Returns only after at least one .jpg exists in the external files folder, which the tests
     * treat as the compose screen having rendered its preview.
     */
    private RecmemberGuardarActivity componer(Intent intent) throws Exception {
        RecmemberGuardarActivity guardar = Robolectric.buildActivity(RecmemberGuardarActivity.class, intent).setup().visible().get();
        ServidorDePrueba.esperar(() -> jpegs().length > 0);
        return guardar;
    }

    /**
     * File.listFiles gives null when the folder is missing or cannot be read; an empty array is
     * returned then, so callers can always use length.
     */
    private File[] jpegs() {
        File[] ficheros = context.getExternalFilesDir(null).listFiles((d, n) -> n.endsWith(".jpg"));
        return ficheros == null ? new File[0] : ficheros;
    }

    /**
     * The array must not be empty. A file replaces the current pick only when it is no older and
     * its name sorts later; for example a.jpg and b.jpg with the same time give b.jpg, while a
     * newer a.jpg stays ahead of an older b.jpg.
     */
    private static File ultimo(File[] ficheros) {
        File ultimo = ficheros[0];
        for (File f : ficheros) {
            if (f.lastModified() >= ultimo.lastModified() && f.getName().compareTo(ultimo.getName()) > 0) ultimo = f;
        }
        return ultimo;
    }

    @Test
    public void lasCategoriasMuestranSuPaginaYUnToqueGuardaElBorradorTemporal() throws Exception {
        RecmemberFragmentActivity plantillas = plantillas();
        ViewPager p15 = (ViewPager) plantillas.findViewById(R.id.pagerTemplates15);
        // The 15 category is expected to hold three template pages.
        assertEquals(3, p15.getAdapter().getCount());
        LinearLayout categorias = (LinearLayout) plantillas.findViewById(R.id.layoutRecmember);
        ((ToggleButton) categorias.getChildAt(1)).setChecked(true);
        assertEquals(View.VISIBLE, plantillas.findViewById(R.id.pagerTemplates16).getVisibility());
        assertEquals(View.GONE, p15.getVisibility());
        ((ToggleButton) categorias.getChildAt(0)).setChecked(true);
        assertEquals(View.VISIBLE, p15.getVisibility());
        // A volume key on the templates screen must not start any screen.
        plantillas.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(plantillas).getNextStartedActivity());

        tocar(p15);
        Intent componer = shadowOf(plantillas).getNextStartedActivity();
        assertEquals(RecmemberGuardarActivity.class.getName(), componer.getComponent().getClassName());
        assertTrue(componer.getStringExtra("TEMPLATE").contains("nophoto1"));
        // The first tap must leave exactly one draft, and the compose intent must name a template
        // whose address contains nophoto1.
        assertEquals(1, RecmemberDBDAO.obtenerDrafts(-1, context, null, 1).size());

        RecmemberFragmentActivity otra = plantillas();
        tocar(otra.findViewById(R.id.pagerTemplates15));
        // A second templates screen asks before it replaces the existing draft; after the positive
        // button there is still a single draft, and its id is the ID_DRAFT sent to the new compose
        // screen.
        assertEquals(otra.getString(R.string.templates_override), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        long nuevo = shadowOf(otra).getNextStartedActivity().getLongExtra("ID_DRAFT", -1);
        assertEquals(1, RecmemberDBDAO.obtenerDrafts(-1, context, null, 1).size());
        assertEquals(nuevo, RecmemberDBDAO.obtenerDrafts(-1, context, null, 1).get(0).getRecmemberId().longValue());
    }

    @Test
    public void componerConTituloYTextoEscribeUnJpegDe1024x768() throws Exception {
        RecmemberGuardarActivity guardar = componer(abrirComponer());
        Bitmap plantilla = BitmapFactory.decodeFile(ultimo(jpegs()).getPath());
        // With this template the photo button is hidden.
        assertEquals(View.GONE, guardar.findViewById(R.id.buttonFoto).getVisibility());

        guardar.findViewById(R.id.buttonTitulo).performClick();
        Intent pedido = shadowOf(guardar).getNextStartedActivity();
        AnyadirTituloActivity titulo = Robolectric.buildActivity(AnyadirTituloActivity.class, pedido).setup().get();
        ((EditText) titulo.findViewById(R.id.textTitulo)).setText("Feliz cumple");
        titulo.findViewById(R.id.buttonNext).performClick();
        // The title screen's own result intent is passed back to the compose screen, which then
        // writes a new jpeg; antes holds the count taken first, so the wait is for that new file
        // and not for the preview.
        shadowOf(guardar).receiveResult(pedido, Activity.RESULT_OK, shadowOf(titulo).getResultIntent());
        int antes = jpegs().length;
        ServidorDePrueba.esperar(() -> jpegs().length > antes);

        guardar.findViewById(R.id.buttonDescripcion).performClick();
        pedido = shadowOf(guardar).getNextStartedActivity();
        AnyadirTituloActivity texto = Robolectric.buildActivity(AnyadirTituloActivity.class, pedido).setup().get();
        // The description editor shows the size choices that the title editor does not, and the X2
        // toggle returns X2 under TAMANYO_TEXTO.
        assertEquals(View.VISIBLE, texto.findViewById(R.id.layoutTamanyos).getVisibility());
        ((EditText) texto.findViewById(R.id.textTitulo)).setText("Que pases un gran dia con todos");
        texto.findViewById(R.id.toggleX2).performClick();
        texto.findViewById(R.id.buttonNext).performClick();
        assertEquals("X2", shadowOf(texto).getResultIntent().getStringExtra("TAMANYO_TEXTO"));
        shadowOf(guardar).receiveResult(pedido, Activity.RESULT_OK, shadowOf(texto).getResultIntent());
        int conTitulo = jpegs().length;
        ServidorDePrueba.esperar(() -> jpegs().length > conTitulo);

        // The newest render keeps the 1024x768 size but must differ pixel by pixel from the bare
        // template decoded before any text was added.
        Bitmap compuesto = BitmapFactory.decodeFile(ultimo(jpegs()).getPath());
        assertEquals(1024, compuesto.getWidth());
        assertEquals(768, compuesto.getHeight());
        assertFalse(compuesto.sameAs(plantilla));
    }

    /**
     * Draws a 400x300 gradient whose red follows x and whose green follows y in bands of ten rows,
     * with blue fixed at 120; for example x 200 and band y 150 give red 127 and green 127. A
     * nanoTime file name keeps each call's file apart.
     */
    private File foto() throws Exception {
        Bitmap foto = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y += 10) {
                for (int k = 0; k < 10; k++) foto.setPixel(x, y + k, Color.rgb(x * 255 / 400, y * 255 / 300, 120));
            }
        }
        File fichero = new File(context.getCacheDir(), "foto" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(fichero)) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return fichero;
    }

    /**
     * The path is set before the spinner moves, because the pick result is answered from
     * Galeria.ruta. Idling lets the selection handler start the pick intent. The returned intent
     * is the next screen started after the result, or null when the compose screen started
     * nothing.
     */
    private Intent elegirDeGaleria(RecmemberGuardarActivity guardar, int posicion, String ruta) {
        Galeria.ruta = ruta;
        ((Spinner) guardar.findViewById(R.id.mySpinner)).setSelection(posicion);
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(guardar).getNextStartedActivity();
        shadowOf(guardar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://galeria/1")));
        return shadowOf(guardar).getNextStartedActivity();
    }

    /**
     * Waits one real second and more, then until the crop image has a drawable, before pressing
     * the filter; after the filter it waits for a bitmap again. After Next, the bitmap on screen
     * must be null or not recycled, and the output is decoded from the path under "result".
     */
    private Bitmap recortar(Intent pedido, int boton) throws Exception {
        RecmemberCortarActivity cortar = Robolectric.buildActivity(RecmemberCortarActivity.class, pedido).setup().visible().get();
        android.widget.ImageView imagen = (android.widget.ImageView) cortar.findViewById(R.id.imageFoto);
        Thread.sleep(1200);
        ServidorDePrueba.esperar(() -> imagen.getDrawable() != null);
        cortar.findViewById(boton).performClick();
        ServidorDePrueba.esperar(() -> ((android.graphics.drawable.BitmapDrawable) imagen.getDrawable()).getBitmap() != null);
        cortar.findViewById(R.id.buttonNext).performClick();
        Bitmap mostrada = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        assertTrue(mostrada == null || !mostrada.isRecycled());
        return BitmapFactory.decodeFile(shadowOf(cortar).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void laFotoDeGaleriaSeRecortaAlTamanyoBaseConSepiaDistintoDeGris() throws Exception {
        // Builds the compose intent by hand, with a template served by the test server, instead of
        // going through the templates screen.
        Intent intent = new Intent(context, RecmemberGuardarActivity.class).putExtra("TEMPLATE", ServidorDePrueba.arrancar().direccion() + "/images/1565C0/Party_1024x768.png")
                .putExtra("CREAR", "CREAR").putExtra("VISUALIZATION", 0).putExtra("FONT_NAME", "Sathu").putExtra("ID_DRAFT", -1L);
        RecmemberGuardarActivity guardar = componer(intent);
        String ruta = foto().getPath();

        // Grey and sepia crops start from the same source photo; the grey one is expected to come
        // out at 419x531.
        Bitmap gris = recortar(elegirDeGaleria(guardar, 1, ruta), R.id.buttonFiltroBlanco);
        assertEquals(419, gris.getWidth());
        assertEquals(531, gris.getHeight());
        Bitmap sepia = recortar(elegirDeGaleria(guardar, 1, ruta), R.id.buttonFiltroSepia);
        assertFalse(sepia.sameAs(gris));
        int pixel = sepia.getPixel(100, 100);
        // The sepia output must differ from the grey one, and a sample pixel at (100, 100) must
        // carry more red than blue.
        assertTrue(Color.red(pixel) > Color.blue(pixel));
    }

    @Test
    public void unVideoDemasiadoLargoSeRechaza() throws Exception {
        Intent intent = new Intent(context, RecmemberGuardarActivity.class).putExtra("TEMPLATE", ServidorDePrueba.arrancar().direccion() + "/images/1565C0/Party_1024x768.png")
                .putExtra("CREAR", "CREAR").putExtra("VISUALIZATION", 0).putExtra("ID_DRAFT", -1L);
        // PREMIUM is stored before the compose screen is built, and these tests pick from spinner
        // positions above 2.
        context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putInt("PREMIUM", 1).commit();
        RecmemberGuardarActivity guardar = componer(intent);
        // setLength makes a 16 MiB file without writing any media data into it, which is enough
        // for a size check.
        File video = new File(context.getCacheDir(), "largo.mp4");
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
            f.setLength(16 * 1024 * 1024);
        }
        assertNull(elegirDeGaleria(guardar, 3, video.getPath()));
        assertEquals(guardar.getString(R.string.select_video_too_long), ShadowToast.getTextOfLatestToast());
        // A null gallery path must start no screen and show the photo error toast.
        assertNull(elegirDeGaleria(guardar, 3, null));
        assertEquals(guardar.getString(R.string.guardar_activity_error_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laFotoGiradaDeLaGaleriaSeEnderezaSinTocarLaOriginal() throws Exception {
        Intent intent = new Intent(context, RecmemberGuardarActivity.class).putExtra("TEMPLATE", ServidorDePrueba.arrancar().direccion() + "/images/1565C0/Party_1024x768.png")
                .putExtra("CREAR", "CREAR").putExtra("VISUALIZATION", 0).putExtra("ID_DRAFT", -1L);
        RecmemberGuardarActivity guardar = componer(intent);
        File original = foto();
        ExifInterface exif = new ExifInterface(original.getPath());
        // The EXIF tag marks the 400x300 photo as turned 90 degrees; the upright copy handed to
        // crop must be 300x400, while the original file's bytes stay identical.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] antes = Files.readAllBytes(original.toPath());

        Intent cortar = elegirDeGaleria(guardar, 1, original.getPath());
        assertTrue(Arrays.equals(antes, Files.readAllBytes(original.toPath())));
        Bitmap enderezada = BitmapFactory.decodeFile(cortar.getStringExtra("RUTA_FOTO"));
        assertEquals(300, enderezada.getWidth());
        assertEquals(400, enderezada.getHeight());
    }

    @Test
    public void lasCamarasGuardanEnLaCarpetaDeLaAppYSobrevivenALaRecreacion() throws Exception {
        context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putInt("PREMIUM", 1).commit();
        // Media store calls made by the app reach Medios, and capture handlers are registered for
        // both still and video.
        Robolectric.setupContentProvider(Medios.class, MediaStore.AUTHORITY);
        for (String accion : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camara = new ResolveInfo();
            camara.activityInfo = new ActivityInfo();
            camara.activityInfo.packageName = "com.example.camera";
            camara.activityInfo.name = "Camera";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(accion), camara);
        }
        // a draft reopened: the preview is its saved picture, not a new composition
        Intent intent = new Intent(context, RecmemberGuardarActivity.class).putExtra("RUTA_FOTO", foto().getPath())
                .putExtra("VISUALIZATION", 0).putExtra("ID_DRAFT", -1L);
        org.robolectric.android.controller.ActivityController<RecmemberGuardarActivity> controlador =
                Robolectric.buildActivity(RecmemberGuardarActivity.class, intent).setup().visible();
        Spinner origen = (Spinner) controlador.get().findViewById(R.id.mySpinner);
        origen.setSelection(2);
        ShadowLooper.idleMainLooper();
        // Position 2 starts a photo capture whose output file must lie inside the app's external
        // files folder.
        Uri foto = shadowOf(controlador.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(foto.getPath().startsWith(context.getExternalFilesDir(null).getPath()));

        // Position 4 starts a video capture; the output file is then grown to 17 MiB.
        origen.setSelection(4);
        ShadowLooper.idleMainLooper();
        Intent grabar = shadowOf(controlador.get()).getNextStartedActivity();
        try (RandomAccessFile f = new RandomAccessFile(((Uri) grabar.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), "rw")) {
            f.setLength(17 * 1024 * 1024);
        }
        // The screen is rebuilt before the capture result comes back, so the too-long toast proves
        // that the output path outlived the recreation.
        controlador.recreate();
        shadowOf(controlador.get()).receiveResult(grabar, Activity.RESULT_OK, new Intent());
        assertEquals(context.getString(R.string.select_video_too_long), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atrasYEliminarBorraElBorrador() throws Exception {
        Intent componer = abrirComponer();
        long borrador = componer.getLongExtra("ID_DRAFT", -1);
        RecmemberGuardarActivity guardar = componer(componer);
        guardar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back asks what to do with the draft; the negative button must delete that draft and
        // close the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(RecmemberDBDAO.obtenerDrafts(-1, context, (int) borrador, null));
        assertTrue(guardar.isFinishing());
    }
}
