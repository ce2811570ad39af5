/*
 * Each MenuFragment renders one of four menu pages, chosen by the "num" argument given to
 * newInstance: 0 lists drafts, 1 offers a start button, 2 shows sent items with sorting and a
 * map/list toggle, and 3 shows account settings. onCreate reads that index into idFragmento and
 * prepares shared resources: the host activity's bitmap cache, a font, the screen width and a GPS
 * prompt dialog. onCreateView inflates and wires the matching layout and keeps its widgets in
 * fields. onStart, onResume and onDestroyView then branch on the same index to check GPS, start
 * async loading tasks or swap layouts based on the "USER_PREFS" preferences, and clear the map.
 * userId is refreshed from those preferences in onResume and gates the reload and sort handlers of
 * page 2.
 */
package es.weldenex.recmemberme.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.activities.AboutActivity;
import es.weldenex.recmemberme.activities.GoPremiumActivity;
import es.weldenex.recmemberme.activities.HomeActivity;
import es.weldenex.recmemberme.activities.MenuActivity;
import es.weldenex.recmemberme.activities.RecmemberFragmentActivity;
import es.weldenex.recmemberme.application.RecmemberApplication;
import es.weldenex.recmemberme.asynctasks.GetDraftsRecmembersTask;
import es.weldenex.recmemberme.asynctasks.GetRecmembersTask;
import es.weldenex.recmemberme.asynctasks.GetUserDataTask;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.utils.AlarmUtils;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.util.List;

/**
 * The host must be a MenuActivity, because onCreate casts getActivity() to it to borrow its memory
 * cache.
 */
public class MenuFragment extends Fragment {

    public List<LatLng> points;
    /**
     * Page index that selects the layout and the lifecycle behaviour. It is 1 when no arguments
     * were set, and values outside 0 to 3 fall into the default branches.
     */
    private int idFragmento;
    /**
     * Same cache object as the host's mMemoryCache, handed to the loading tasks so they share one
     * bitmap store.
     */
    private LruCache<String, Bitmap> cache;
    private Typeface font;

    private Display display;

    private ListView listDrafts;
    private ListView listSent;

    /**
     * Screen width in pixels, captured in onCreate and used to size each page's header image and
     * its container.
     */
    private int width;
    /**
     * USER_ID from preferences, or -1 when nobody is logged in. It starts at -1 and is set in
     * onResume on pages 0, 2 and 3.
     */
    private int userId;

    public int getIdFragmento() {
        return idFragmento;
    }

    /**
     * onCreate overwrites this field from the arguments, so a value set before onCreate is
     * replaced by "num", or by 1 when there are no arguments.
     */
    public void setIdFragmento(int idFragmento) {
        this.idFragmento = idFragmento;
    }

    /**
     * Passing the index through setArguments rather than a field lets it survive when the
     * framework recreates the fragment, since arguments are restored with it.
     */
    public static MenuFragment newInstance(int num) {
        MenuFragment f = new MenuFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }


    /**
     * Fragment managed SupportMapFragment
     */
    private SupportMapFragment supportMapFragment;

    /**
     * GoogleMap object
     */
    private GoogleMap mapa;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment created without newInstance has no arguments and falls back to page 1, the
        // start page.
        idFragmento = getArguments() != null ? getArguments().getInt("num") : 1;

        //Cargamos el objeto de la caché de la clase actividad
        cache = ((MenuActivity) getActivity()).mMemoryCache;

        // Loads a font from the app's assets once per fragment; onCreateView applies it to most
        // labels and buttons.
        font = Typeface.createFromAsset(getActivity().getAssets(), "Mission-Script.otf");
        display = getActivity().getWindowManager().getDefaultDisplay();

        width = display.getWidth();
        // Reset here so the first onResume on page 2 always sees a change against the stored
        // USER_ID when someone is logged in.
        userId = -1;
        // The GPS prompt is built once and shown by onStart on page 2 when the GPS provider is
        // off. Because setCancelable(false) is set, back and outside taps do not close it; only
        // its two buttons do.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_gps_title)
                .setMessage(R.string.confirm_gps_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_settings,
                                new DialogInterface.OnClickListener() {
                                    // Sends the user to the system location settings through
                                    // showGpsOptions.
                                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                        showGpsOptions();
                                    }
                                }
                        );
        builder.setNegativeButton(R.string.confirm_gps_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // cancel() closes the dialog and fires the empty OnCancelListener below,
                        // so nothing else changes.
                        dialog.cancel();
                    }
                });
        // Kept in a field so onStart can show it and onDestroy can dismiss it.
        alert = builder.create();
        alert.setOnCancelListener(new OnCancelListener() {

            public void onCancel(final DialogInterface dialog) {

            }
        });
    }

    /**
     * Builds the view for the page in idFragmento. Pages 0 to 3 each size their header image to
     * 30% of the screen width and its container to 50%, then wire their own controls and store the
     * widgets the later lifecycle methods need.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = null;
        switch (idFragmento) {
            case 0:
                v = inflater.inflate(R.layout.menu_avion_transparente, container, false);
                ImageView imageAvion = (ImageView) v.findViewById(R.id.imageAvion);
                ViewGroup.LayoutParams paramsAvion = imageAvion.getLayoutParams();
                // Math.round turns the fraction into whole pixels; for example, a width of 1080
                // gives a 324 by 324 image.
                paramsAvion.height = Math.round(width * 0.3f);
                paramsAvion.width = Math.round(width * 0.3f);
                imageAvion.setLayoutParams(paramsAvion);
                LinearLayout contenedorAvion = (LinearLayout) v.findViewById(R.id.contenedorAvion);
                ViewGroup.LayoutParams paramsContendorAvion = contenedorAvion.getLayoutParams();
                // The container gets half the width as its height, so 540 for a width of 1080.
                paramsContendorAvion.height = Math.round(width * 0.5f);
                contenedorAvion.setLayoutParams(paramsContendorAvion);
                listDrafts = (ListView)v.findViewById(R.id.listDrafts);
                // The footer is inflated with no parent and attached before this class hands the
                // list to the drafts task in onResume.
                LayoutInflater footerInflaterDrafts = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerViewDrafts = footerInflaterDrafts.inflate(R.layout.drafts_footer, null, false);
                listDrafts.addFooterView(footerViewDrafts);

                TextView textTituloDrafts = (TextView) v.findViewById(R.id.textTituloDrafts);
                textTituloDrafts.setTypeface(font);

                // Kept in a field because onResume passes it to GetDraftsRecmembersTask together
                // with listDrafts.
                textSorryDrafts = (TextView) v.findViewById(R.id.textSorry);
                textSorryDrafts.setTypeface(font);
                break;
            case 1:
                v = inflater.inflate(R.layout.menu_avion, container, false);
                ImageView imageAvion2 = (ImageView) v.findViewById(R.id.imageAvion);
                ViewGroup.LayoutParams paramsAvion2 = imageAvion2.getLayoutParams();
                paramsAvion2.height = Math.round(width * 0.3f);
                paramsAvion2.width = Math.round(width * 0.3f);
                imageAvion2.setLayoutParams(paramsAvion2);
                LinearLayout contenedorAvion2 = (LinearLayout) v.findViewById(R.id.contenedorAvion);
                ViewGroup.LayoutParams paramsContendorAvion2 = contenedorAvion2.getLayoutParams();
                paramsContendorAvion2.height = Math.round(width * 0.5f);
                contenedorAvion2.setLayoutParams(paramsContendorAvion2);

                Button buttonStart = (Button) v.findViewById(R.id.buttonStart);
                buttonStart.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        // Finishing the menu activity after starting RecmemberFragmentActivity
                        // removes it from the back stack, so back from the new screen does not
                        // return here.
                        Intent intent = new Intent(getActivity(), RecmemberFragmentActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                });
                break;
            case 2:
                v = inflater.inflate(R.layout.menu_sent, container, false);
                ImageView imageAvion3 = (ImageView) v.findViewById(R.id.imageAvion);
                ViewGroup.LayoutParams paramsAvion3 = imageAvion3.getLayoutParams();
                paramsAvion3.height = Math.round(width * 0.3f);
                paramsAvion3.width = Math.round(width * 0.3f);
                imageAvion3.setLayoutParams(paramsAvion3);
                LinearLayout contenedorAvion3 = (LinearLayout) v.findViewById(R.id.contenedorAvion);
                ViewGroup.LayoutParams paramsContendorAvion3 = contenedorAvion3.getLayoutParams();
                paramsContendorAvion3.height = Math.round(width * 0.5f);
                contenedorAvion3.setLayoutParams(paramsContendorAvion3);
                // listSent is shared by the reload button, the sort spinner, the map/list toggle
                // and onResume, which all refer to this one list.
                listSent = (ListView)v.findViewById(R.id.listSent);
                LayoutInflater footerInflaterSent = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerViewSent = footerInflaterSent.inflate(R.layout.footer, null, false);
                listSent.addFooterView(footerViewSent);

                TextView textTituloSent = (TextView) v.findViewById(R.id.textTituloSent);
                textTituloSent.setTypeface(font);
                TextView textSortingBy = (TextView) v.findViewById(R.id.textSortingBy);
                textSortingBy.setTypeface(font);

                // viewVacio and textSorrySent both point at R.id.textSorrySent. The first is
                // passed to GetRecmembersTask; the second is toggled by the map/list switch.
                viewVacio = v.findViewById(R.id.textSorrySent);
                buttonReload = (Button) v.findViewById(R.id.buttonReload);
                buttonReload.setOnClickListener(new OnClickListener() {

                    public void onClick(final View view) {
                        // Clicks do nothing until onResume has found a logged-in user and set
                        // userId above 0.
                        if (userId > 0) {
                            new GetRecmembersTask(userId, getActivity(), listSent, cache, mapa,
                                    viewVacio, progressBar, buttonReload, layoutMapa, toggleMapaLista, MenuFragment.this).execute("");
                        }
                    }
                });
                // Assigned after the reload listener is created; the listener reads the field only
                // when clicked, so by then it sees this value.
                progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

                spinnerSortingByType = (Spinner) v.findViewById(R.id.spinnerSortingByType);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.recmember_sort_sent,
                        android.R.layout.simple_selectable_list_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerSortingByType.setAdapter(adapter);
                spinnerSortingByType.setOnItemSelectedListener(new OnItemSelectedListener() {

                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // The criterion is set before the reload below so the task starts after
                        // the change. Spinner also reports its initial selection (position 0) once
                        // laid out, which starts a load beside the one from onResume.
                        RecmemberModel.setCriterioComparacion(position);

                        if (userId > 0) {
                            new GetRecmembersTask(userId, getActivity(), listSent, cache, mapa,
                                    viewVacio, progressBar, buttonReload, layoutMapa, toggleMapaLista, MenuFragment.this).execute("");
                        }
                        // The label shows the chosen entry from the same array resource the
                        // adapter was built from, so position indexes both; position 1, for
                        // example, shows the second entry.
                        textSortingByType.setText(getActivity().getResources().getStringArray(R.array.recmember_sort_sent)[position]);

                    }

                    public void onNothingSelected(final AdapterView<?> parent) {

                    }
                });

                // Assigned after the spinner listener that uses it; that callback runs only after
                // layout, by which time this field is set.
                textSortingByType = (TextView) v.findViewById(R.id.textSortingByType);
                textSortingByType.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        // Tapping the label opens the spinner's choices as if the spinner itself
                        // had been tapped.
                        spinnerSortingByType.performClick();
                    }
                });

                textSorrySent = (TextView) v.findViewById(R.id.textSorrySent);
                textSorrySent.setTypeface(font);

                // The map fragment is looked up through the activity's fragment manager.
                // setUpMapIfNeeded runs here and again in onResume, but only fetches the map while
                // mapa is still null.
                supportMapFragment =  (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
                setUpMapIfNeeded();

                layoutMapa = (RelativeLayout) v.findViewById(R.id.layoutMapa);
                layoutOrdenacion = (LinearLayout) v.findViewById(R.id.layoutOrdenacion);
                toggleMapaLista = (ToggleButton) v.findViewById(R.id.toggleMapaLista);
                // The toggle starts hidden; this class never makes it visible itself, but hands it
                // to GetRecmembersTask along with the map layout.
                toggleMapaLista.setVisibility(View.INVISIBLE);
                toggleMapaLista.setTypeface(font);
                toggleMapaLista.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        // Checked means map mode: the map is shown, and the empty message, the
                        // list and the sort bar are all hidden.
                        if (isChecked) {
                            textSorrySent.setVisibility(View.GONE);
                            layoutMapa.setVisibility(View.VISIBLE);
                            listSent.setVisibility(View.GONE);
                            layoutOrdenacion.setVisibility(View.GONE);
                        } else {
                            // Back in list mode, the list shows only when it has an adapter with
                            // at least one row; otherwise the empty message takes its place. The
                            // sort bar returns in both cases.
                            if ((listSent.getAdapter() != null) && (listSent.getAdapter().getCount() > 0)) {
                                listSent.setVisibility(View.VISIBLE);
                                textSorrySent.setVisibility(View.GONE);
                            } else {
                                textSorrySent.setVisibility(View.VISIBLE);
                                listSent.setVisibility(View.GONE);
                            }
                            layoutMapa.setVisibility(View.GONE);
                            layoutOrdenacion.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case 3:
                v = inflater.inflate(R.layout.menu_settings, container, false);

                ImageView imageTijeras = (ImageView) v.findViewById(R.id.imageAvion);
                ViewGroup.LayoutParams paramsTijeras = imageTijeras.getLayoutParams();
                paramsTijeras.height = Math.round(width * 0.3f);
                paramsTijeras.width = Math.round(width * 0.3f);
                imageTijeras.setLayoutParams(paramsTijeras);
                LinearLayout contenedorTijeras = (LinearLayout) v.findViewById(R.id.contenedorAvion);
                ViewGroup.LayoutParams paramsContendorTijeras = contenedorTijeras.getLayoutParams();
                paramsContendorTijeras.height = Math.round(width * 0.5f);
                contenedorTijeras.setLayoutParams(paramsContendorTijeras);

                TextView textSaveCopy = (TextView) v.findViewById(R.id.textSaveCopy);
                textSaveCopy.setTypeface(font);
                TextView textTitleSaveCopy = (TextView) v.findViewById(R.id.textTitleSaveCopy);
                textTitleSaveCopy.setTypeface(font);
                CheckBox checkSave = (CheckBox) v.findViewById(R.id.checkSave);

                final SharedPreferences settings = getActivity().getSharedPreferences(
                        "USER_PREFS", Context.MODE_PRIVATE);
                // Any non-null DONT_SAVE_COPY string means the box is unchecked; with no value
                // stored, the box defaults to checked.
                if (settings.getString("DONT_SAVE_COPY", null) != null) {
                    checkSave.setChecked(false);
                } else {
                    checkSave.setChecked(true);
                }
                checkSave.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        final SharedPreferences settings = getActivity().getSharedPreferences(
                                "USER_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        if (isChecked) {
                            // Putting a null string in SharedPreferences removes the key, so
                            // checking the box returns to the default state tested above.
                            editor.putString("DONT_SAVE_COPY", null);
                        } else {
                            editor.putString("DONT_SAVE_COPY", "DONT_SAVE_COPY");
                        }
                        // commit() writes synchronously, so the choice is stored before the
                        // listener returns.
                        editor.commit();
                    }
                });

                Button buttonAbout = (Button) v.findViewById(R.id.buttonAbout1);
                buttonAbout.setOnClickListener(new OnClickListener() {

                    public void onClick(final View view) {
                        Intent intent = new Intent(getActivity(), AboutActivity.class);
                        startActivity(intent);

                    }
                });

                // Kept in a field because onResume shows or hides it by account state; its click
                // listener is attached further down.
                buttonBecomePremium = (Button) v.findViewById(R.id.buttonBecomePremium);

                TextView textSettings = (TextView) v.findViewById(R.id.textSettings);
                textSettings.setTypeface(font);
                TextView textNotAUser = (TextView) v.findViewById(R.id.textNotAUser);
                textNotAUser.setTypeface(font);

                Button buttonRestart = (Button) v.findViewById(R.id.buttonRestart);
                buttonRestart.setTypeface(font);
                buttonRestart.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        // Unlike the logout buttons, restart also clears USER, PASS and
                        // PREMIUM_UNTIL, but leaves PREMIUM and USER_TYPE alone and does not reset
                        // the application's accion.
                        AlarmUtils.cancelarAlarma(getActivity().getApplicationContext());

                        SharedPreferences settings = getActivity().getSharedPreferences(
                                "USER_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("MOSTRAR_AYUDA", true);
                        editor.putString("USER", null);
                        editor.putString("PASS", null);
                        editor.putLong("PREMIUM_UNTIL", 0L);
                        // With USER_ID at -1, the next onResume on pages 2 and 3 treats the user
                        // as logged out.
                        editor.putInt("USER_ID", -1);
                        editor.putString("USER_NAME", null);
                        editor.putInt("USER_VALIDATED", 0);
                        editor.commit();

                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TASK must be combined with FLAG_ACTIVITY_NEW_TASK.
                        // Together they clear every activity in the task, so HomeActivity becomes
                        // its only screen and back cannot reach the menu.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getActivity().startActivity(intent);
                    }
                });
                TextView textTitulo = (TextView) v.findViewById(R.id.textTitulo);
                textTitulo.setTypeface(font);
                TextView textSettings2 = (TextView) v.findViewById(R.id.textSettings2);
                textSettings2.setTypeface(font);
                Button buttonLogout = (Button) v.findViewById(R.id.buttonLogout);
                buttonLogout.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        // Logout cancels the alarm and resets the session keys but, unlike
                        // restart, keeps USER, PASS and PREMIUM_UNTIL in preferences.
                        AlarmUtils.cancelarAlarma(getActivity().getApplicationContext());

                        ((RecmemberApplication) getActivity().getApplication()).setAccion(null);
                        SharedPreferences settings = getActivity().getSharedPreferences(
                                "USER_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("MOSTRAR_AYUDA", true);
                        editor.putInt("PREMIUM",
                                0);
                        editor.putInt("USER_ID", -1);
                        editor.putString("USER_NAME", null);
                        editor.putInt("USER_TYPE", 0);
                        editor.putInt("USER_VALIDATED", 0);
                        editor.commit();

                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getActivity().startActivity(intent);
                    }
                });
                buttonLogout.setTypeface(font);
                // These fields belong to the registered, non-premium layout; onResume hands
                // editName2 and editEmail2 to GetUserDataTask.
                textTitulo2 = (TextView) v.findViewById(R.id.textTitulo2);
                textTitulo2.setTypeface(font);
                textName2 = (TextView) v.findViewById(R.id.textName2);
                textName2.setTypeface(font);
                editName2 = (TextView) v.findViewById(R.id.editName2);
                editName2.setTypeface(font);
                textEmail2 = (TextView) v.findViewById(R.id.textEmail2);
                textEmail2.setTypeface(font);
                editEmail2 = (TextView) v.findViewById(R.id.editEmail2);
                editEmail2.setTypeface(font);

                // Opens GoPremiumActivity; whether the button is visible is decided in onResume.
                buttonBecomePremium.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        Intent intent = new Intent(getActivity(), GoPremiumActivity.class);
                        startActivity(intent);
                    }
                });

                // These fields belong to the premium layout; onResume fills editPass3 from
                // preferences and passes editNombre3 and editLogin3 to GetUserDataTask.
                textSettings3 = (TextView) v.findViewById(R.id.textSettings3);
                textSettings3.setTypeface(font);
                textNombre3 = (TextView) v.findViewById(R.id.textNombre3);
                textNombre3.setTypeface(font);
                editNombre3 = (TextView) v.findViewById(R.id.editNombre3);
                editNombre3.setTypeface(font);
                textLogin3 = (TextView) v.findViewById(R.id.textLogin3);
                textLogin3.setTypeface(font);
                editLogin3 = (TextView) v.findViewById(R.id.editLogin3);
                editLogin3.setTypeface(font);
                textPass3 = (TextView) v.findViewById(R.id.textPass3);
                textPass3.setTypeface(font);
                editPass3 = (TextView) v.findViewById(R.id.editPass3);
                editPass3.setTypeface(font);
                textTitulo3 = (TextView) v.findViewById(R.id.textTitulo3);
                textTitulo3.setTypeface(font);
                Button buttonLogout3 = (Button) v.findViewById(R.id.buttonLogout3);
                buttonLogout3.setOnClickListener(new OnClickListener() {

                    // Same steps as buttonLogout. setAccion is called between editor calls here,
                    // which changes nothing, because the preferences are only written at commit().
                    public void onClick(final View v) {
                        AlarmUtils.cancelarAlarma(getActivity().getApplicationContext());

                        SharedPreferences settings = getActivity().getSharedPreferences(
                                "USER_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("MOSTRAR_AYUDA", true);
                        ((RecmemberApplication) getActivity().getApplication()).setAccion(null);
                        editor.putInt("PREMIUM",
                                0);
                        editor.putInt("USER_ID", -1);
                        editor.putString("USER_NAME", null);
                        editor.putInt("USER_TYPE", 0);
                        editor.putInt("USER_VALIDATED", 0);
                        editor.commit();

                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getActivity().startActivity(intent);

                    }
                });
                buttonLogout3.setTypeface(font);
                TextView textInfoGooglePlay = (TextView) v.findViewById(R.id.textInfoGooglePlay);
                textInfoGooglePlay.setTypeface(font);
                TextView textTitulo23 = (TextView) v.findViewById(R.id.textTitulo23);
                textTitulo23.setTypeface(font);
                // onResume makes exactly one of these three layouts visible, depending on userId
                // and premium status.
                layoutNoRegistrado = v.findViewById(R.id.layoutNoRegistrado);
                layoutRegistrado = v.findViewById(R.id.layoutRegistrado);
                layoutRegistradoPremium = v.findViewById(R.id.layoutRegistradoPremium);
                break;
            default:

        }

        // Tags the returned view with its page index.
        v.setTag(idFragmento);
        return v;
    }

    private AlertDialog alert;

    /**
     * getMap() can return null while the map is not ready. In that case mapa stays null and the
     * next call, from onResume on page 2, tries again.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mapa == null) {
            // Try to obtain the map from the SupportMapFragment.
            mapa = supportMapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mapa != null) {
                setUpMap();
            }
        }
    }

    /**
     * Configures the map, enabling the my-location layer.
     */
    private void setUpMap() {
        // Enabling the my-location layer makes the map show the device position, which ties into
        // the GPS prompt that onStart shows on this page.
        mapa = supportMapFragment.getMap();
        mapa.setMyLocationEnabled(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without retained instances, a configuration change destroys and recreates the fragment,
        // so onCreate reruns and rereads "num" from the arguments.
        setRetainInstance(false);
        switch (idFragmento) {

            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Only page 2 owns a map, so the other pages have nothing to release here.
        switch (idFragmento) {
            case 2:
                //Limpiamos el mapa para la siguiente vez
                if (mapa != null) {
                    // clear() removes markers, shapes and overlays but keeps the GoogleMap object
                    // in mapa, so setUpMapIfNeeded will not fetch it again.
                    mapa.clear();
                }
                break;

            default:
                break;
        }
        super.onDestroyView();
    }

    private LinearLayout layoutOrdenacion;
    private TextView textSorrySent;
    /**
     * Same view as textSorrySent, held separately as the empty view handed to GetRecmembersTask.
     */
    private View viewVacio;
    /**
     * Switches page 2 between the map and the list; its checked state drives the visibility
     * changes set up in onCreateView.
     */
    private ToggleButton toggleMapaLista;
    private RelativeLayout layoutMapa;
    private Button buttonReload;
    private ProgressBar progressBar;
    private Spinner spinnerSortingByType;
    private TextView textSorryDrafts;
    private TextView textSortingByType;
    private TextView textTitulo2;
    private TextView textName2;
    private TextView editName2;
    private TextView textEmail2;
    private TextView editEmail2;
    private Button buttonBecomePremium;
    private TextView textSettings3;
    private TextView textNombre3;
    private TextView editNombre3;
    private TextView textLogin3;
    private TextView editLogin3;
    private TextView textPass3;
    private TextView editPass3;
    private TextView textTitulo3;
    private TextView editExpires;
    /**
     * Shown when nobody is logged in, or when the premium check returns something other than 0 or
     * 1.
     */
    private View layoutNoRegistrado;
    private View layoutRegistrado;
    private View layoutRegistradoPremium;


    /**
     * Loads data or adjusts the layout for the current page on every resume, so changes made on
     * other screens, such as logging in or going premium, show when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        switch (idFragmento) {
            case 0:
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "USER_PREFS", Context.MODE_PRIVATE);
                // Unlike page 2, the drafts task starts even when USER_ID is missing and userId is
                // -1.
                userId = prefs.getInt("USER_ID", -1);

                new GetDraftsRecmembersTask(userId, getActivity(), listDrafts, cache, textSorryDrafts).execute("");

                break;
            case 2:

                setUpMapIfNeeded();

                // The alarm is restarted only when the stored id is positive and differs from
                // userId. For example, a fresh fragment has userId -1, so a stored 42 cancels the
                // alarm and creates it for 42; on the next resume both are 42 and this is skipped.
                prefs = getActivity().getSharedPreferences(
                        "USER_PREFS", Context.MODE_PRIVATE);
                // If the logged user has changed, restart the alarm for the new user
                if (!(userId == prefs.getInt("USER_ID", -1))
                        && prefs.getInt("USER_ID", -1) > 0) {
                    userId = prefs.getInt("USER_ID", -1);
                    AlarmUtils.cancelarAlarma(getActivity().getApplicationContext());
                    AlarmUtils.crearAlarma(userId, getActivity().getApplicationContext());
                }
                // Assigned even when the stored value is -1, so after logout the reload button and
                // sort spinner stop starting tasks.
                userId = prefs.getInt("USER_ID", -1);

                // No sent items are requested without a logged-in user, which leaves the list and
                // the map as they were.
                if (userId > 0) {
                    new GetRecmembersTask(userId, getActivity(), listSent, cache, mapa,
                            viewVacio, progressBar, buttonReload, layoutMapa, toggleMapaLista, MenuFragment.this).execute("");
                }
                break;
            case 3:

                prefs = getActivity().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);

                // premium comes from RecmemberUtils.isPremiumInApp; the branches below only act on
                // 1 and 0.
                int premium = RecmemberUtils.isPremiumInApp(getActivity());
                long premiumUntil = prefs.getLong("PREMIUM_UNTIL", 0L);
                userId = prefs.getInt("USER_ID", -1);
                String userName = prefs.getString("USER_NAME", "");
                int userValidated = prefs.getInt("USER_VALIDATED", 0);

                // A logged-in premium user (for example, userId 42 and premium 1) gets the premium
                // layout with the upgrade button hidden. The stored PASS goes straight into
                // editPass3, while the name, login and expiry fields are handed to
                // GetUserDataTask.
                if (userId > 0 && premium == 1) {
                    buttonBecomePremium.setVisibility(View.GONE);
                    layoutNoRegistrado.setVisibility(View.GONE);
                    layoutRegistrado.setVisibility(View.GONE);
                    layoutRegistradoPremium.setVisibility(View.VISIBLE);
                    final SharedPreferences settings = getActivity().getSharedPreferences(
                            "USER_PREFS", Context.MODE_PRIVATE);
                    String pass = settings.getString("PASS", "");
                    editPass3.setText(pass);
                    new GetUserDataTask(getActivity(), userId, editNombre3, editLogin3, editExpires).execute("");
                } else if (userId > 0 && premium == 0) {
                    buttonBecomePremium.setVisibility(View.VISIBLE);
                    layoutNoRegistrado.setVisibility(View.GONE);
                    layoutRegistrado.setVisibility(View.VISIBLE);
                    layoutRegistradoPremium.setVisibility(View.GONE);
                    new GetUserDataTask(getActivity(), userId, editName2, editEmail2, null).execute("");
                } else {
                    buttonBecomePremium.setVisibility(View.GONE);
                    layoutNoRegistrado.setVisibility(View.VISIBLE);
                    layoutRegistrado.setVisibility(View.GONE);
                    layoutRegistradoPremium.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Location manager used to check whether the GPS provider is enabled
     */
    private LocationManager locationManager;

    /**
     * Runs on every start, so after the user returns from the location settings the GPS check
     * repeats and the prompt appears again if GPS is still off.
     */
    @Override
    public void onStart() {
        super.onStart();
        switch (idFragmento) {
            case 2:
                locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

                // Only the GPS provider is checked; a network location provider being on does not
                // stop the prompt.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    alert.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system location settings so the user can configure its location options
     */
    private void showGpsOptions() {
        // Opens the system location settings. This fragment stops while that screen is up, and
        // onStart rechecks on return.
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    /**
     * Dismissing a dialog that is still showing before the activity goes away avoids the
     * platform's leaked-window error.
     */
    @Override
    public void onDestroy() {
        if (alert != null) {
            if (alert.isShowing()) {
                alert.hide();
                alert.dismiss();
            }
        }
        super.onDestroy();
    }
}
