/*
 * Shows a template picker with five categories (ids 15 to 19). Each category has its own
 * ViewPager, and only one pager is visible at a time; a row of toggle buttons in a horizontal
 * scroll strip switches between them. onCreate builds the pagers, a bitmap cache, the buttons and
 * a GetTemplatesTask; seleccionarCategoria lazily gives a pager its adapter and makes it the
 * visible one. A confirmed single tap on the visible pager fills the shared bundle from the
 * current template and stores a temporary draft, after asking before replacing existing drafts.
 * nextActivity then forwards that bundle to RecmemberGuardarActivity, so it depends on the tap
 * handler having set both bundle and intentSiguiente first.
 */
package es.weldenex.recmemberme.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.adapters.RecmemberFragmentPagerAdapter;
import es.weldenex.recmemberme.asynctasks.GetTemplatesTask;
import es.weldenex.recmemberme.daos.RecmemberDBDAO;
import es.weldenex.recmemberme.models.CategoriaModel;
import es.weldenex.recmemberme.models.RecmemberModel;
import es.weldenex.recmemberme.models.TemplateModel;
import es.weldenex.recmemberme.utils.EstadisticasUtils;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Holds the selection state and the UI for the picker; categorias and mMemoryCache are public so
 * other classes can fill or use them.
 */
public class RecmemberFragmentActivity extends FragmentActivity {

	/**
	 * Scrollable strip holding the category buttons; it is scrolled so the selected button sits in
	 * the middle of the screen.
	 */
	private HorizontalScrollView horizontalRecmember;
	/**
	 * Container inside the strip; onCreate adds the five toggle buttons to it in order 15 to 19.
	 */
	private LinearLayout layoutRecmember;

	/**
	 * One pager per category id; the suffix is the id passed to seleccionarCategoria, not a
	 * position in categorias.
	 */
	private ViewPager recmemberViewPager15;
	private ViewPager recmemberViewPager16;
	private ViewPager recmemberViewPager17;
	private ViewPager recmemberViewPager18;
	private ViewPager recmemberViewPager19;

	/**
	 * Adapters stay null until their category is first selected, and are then reused for every
	 * later selection of it.
	 */
	private RecmemberFragmentPagerAdapter recmemberFragmentPagerAdapter15;
	private RecmemberFragmentPagerAdapter recmemberFragmentPagerAdapter16;
	private RecmemberFragmentPagerAdapter recmemberFragmentPagerAdapter17;
	private RecmemberFragmentPagerAdapter recmemberFragmentPagerAdapter18;
	private RecmemberFragmentPagerAdapter recmemberFragmentPagerAdapter19;

	/**
	 * Extras for the next screen; each tap rebuilds it, and the dialog callbacks and nextActivity
	 * read it afterwards.
	 */
	private Bundle bundle;
	/**
	 * Bitmap cache sized in bytes; both onPause and onDestroy empty it, so nothing cached survives
	 * leaving the foreground.
	 */
	public LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Category list read both by id (seleccionarCategoria) and by position 0 to 4 (tap handler);
	 * both agree only when the list is ordered 15, 16, 17, 18, 19.
	 */
	public List<CategoriaModel> categorias;
	/**
	 * Id of the selected category, or -1 until one is chosen; it is sent on as CATEGORIA.
	 */
	public int categoria;
	/**
	 * Target intent created by the tap handler and started later by nextActivity, possibly from
	 * inside a dialog callback.
	 */
	private Intent intentSiguiente;

	/**
	 * Buttons for ids 15 to 19 in that order; their positions 1 to 5 in the strip drive the
	 * centering scroll.
	 */
	private ToggleButton toggleCategoria0;
	private ToggleButton toggleCategoria1;
	private ToggleButton toggleCategoria2;
	private ToggleButton toggleCategoria3;
	private ToggleButton toggleCategoria4;

	/**
	 * Display width in pixels, used only to centre the selected button.
	 */
	private int screenWidth;

	/**
	 * Only the first back press (repeat count 0) is handled here: it opens MenuActivity with
	 * FRAGMENT set to 1 and returns false. Other keys and held repeats go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		if (keyCode != KeyEvent.KEYCODE_BACK || keyevent.getRepeatCount() > 0) {
			return super.onKeyDown(keyCode, keyevent);
		}
		Intent intent = new Intent(RecmemberFragmentActivity.this, MenuActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("FRAGMENT", 1);

		intent.putExtras(bundle);

		startActivity(intent);
		return false;
	}

	/**
	 * Inserts a draft row built from the template values already in the bundle, then writes the
	 * returned row id back as ID_DRAFT. The bundle passed in is modified and returned, so callers
	 * must run this before nextActivity copies the extras.
	 */
	private Bundle guardarDraftTemporal(Bundle bundle) {
		long idDraft = RecmemberDBDAO.guardarRecmember(null, null, null, RecmemberUtils.getUserIdInApp(RecmemberFragmentActivity.this), 2, null, null, bundle.getInt("VISUALIZATION"), null, bundle.getString("TEMPLATE"), bundle.getBoolean("IS_FREE"), bundle.getInt("ID_TEMPLATE"), bundle.getString("FONT_NAME"), RecmemberFragmentActivity.this, 1);

		bundle.putLong("ID_DRAFT", idDraft);

		return bundle;
	}

	/**
	 * The extras are copied into intentSiguiente before the branch, so the bundle must already
	 * hold ID_DRAFT. A template whose id is 1 first shows a non-cancellable message and moves on
	 * only when OK is pressed; any other id starts the next screen at once. In both paths this
	 * activity finishes.
	 */
	private void nextActivity(int indiceCategoria, ViewPager viewPagerVisible) {
		intentSiguiente.putExtras(bundle);

		if (categorias.get(indiceCategoria).getTemplates().get(viewPagerVisible.getCurrentItem()).getIdtemplate() == 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.templates_campaign);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.general_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							startActivity(intentSiguiente);
							dialog.dismiss();
							RecmemberFragmentActivity.this.finish();
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			startActivity(intentSiguiente);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, otherwise the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.recmember_layout);
		
		// -1 marks "no category chosen yet" until a toggle or a caller selects one.
		categoria = -1;

		horizontalRecmember = (HorizontalScrollView) findViewById(R.id.horizontalRecmember);
		layoutRecmember = (LinearLayout) findViewById(R.id.layoutRecmember);

		Display display = getWindowManager().getDefaultDisplay();
		// Width in pixels from the default display, read once; it is not updated later if the
		// screen size changes.
		screenWidth = display.getWidth();

		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// The memory class is in megabytes, so it is converted to bytes and an eighth is used. For
		// example, a 64 MB class gives 67108864 bytes and a 8388608-byte cache.
		final int memClassBytes = am.getMemoryClass() * 1024 * 1024;
		final int cacheSize = memClassBytes / 8;

		mMemoryCache = new LruCache<String, Bitmap>(
		cacheSize) {
			// Both branches give the bitmap's pixel byte count; getByteCount is only available
			// from API 12, so older devices multiply row bytes by height.
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number of items.
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		// One detector serves all five pagers, and its TapGestureListener acts on whichever pager
		// is visible when the tap is confirmed.
		final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener());

		OnTouchListener touchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the pager still handle the same events, so swiping keeps
				// working while the detector only watches for taps.
				tapGestureDetector.onTouchEvent(event);
				return false;
			}
		};

		final float density = getResources().getDisplayMetrics().density;

		recmemberViewPager15 = (ViewPager) findViewById(R.id.pagerTemplates15);
		// A negative margin of 30 dp makes neighbouring pages overlap the current one; at density
		// 2.0 this is -60 px.
		recmemberViewPager15.setPageMargin((int) (-30 * density));
		recmemberViewPager15.setOnTouchListener(touchListener);
		// Keeps up to 10 pages on each side alive, so swiping through a category does not keep
		// destroying and recreating page fragments.
		recmemberViewPager15.setOffscreenPageLimit(10);

		recmemberViewPager16 = (ViewPager) findViewById(R.id.pagerTemplates16);
		recmemberViewPager16.setPageMargin((int) (-30 * density));
		recmemberViewPager16.setOnTouchListener(touchListener);
		recmemberViewPager16.setOffscreenPageLimit(10);

		recmemberViewPager17 = (ViewPager) findViewById(R.id.pagerTemplates17);
		recmemberViewPager17.setPageMargin((int) (-30 * density));
		recmemberViewPager17.setOnTouchListener(touchListener);
		recmemberViewPager17.setOffscreenPageLimit(10);

		recmemberViewPager18 = (ViewPager) findViewById(R.id.pagerTemplates18);
		recmemberViewPager18.setPageMargin((int) (-30 * density));
		recmemberViewPager18.setOnTouchListener(touchListener);
		recmemberViewPager18.setOffscreenPageLimit(10);

		recmemberViewPager19 = (ViewPager) findViewById(R.id.pagerTemplates19);
		recmemberViewPager19.setPageMargin((int) (-30 * density));
		recmemberViewPager19.setOnTouchListener(touchListener);
		recmemberViewPager19.setOffscreenPageLimit(10);

		// Only pager 15 and id 15 are passed to the task. The other pagers get content when
		// seleccionarCategoria runs after categorias is set.
		new GetTemplatesTask(this, recmemberViewPager15, 15).execute("");

		// Empty on/off labels leave only the background drawable visible. Each listener acts only
		// on a change to checked, because seleccionarCategoria unchecks the other buttons, which
		// fires their listeners with false.
		toggleCategoria0 = new ToggleButton(getApplicationContext());
		toggleCategoria0.setTextOff("");
		toggleCategoria0.setTextOn("");
		toggleCategoria0.setChecked(false);
		toggleCategoria0.setBackgroundResource(R.drawable.categoria_0);
		toggleCategoria0.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					seleccionarCategoria(15);
				}
			}
		});
		layoutRecmember.addView(toggleCategoria0);

		toggleCategoria1 = new ToggleButton(getApplicationContext());
		toggleCategoria1.setTextOff("");
		toggleCategoria1.setTextOn("");
		toggleCategoria1.setChecked(false);
		toggleCategoria1.setBackgroundResource(R.drawable.categoria_1);
		toggleCategoria1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					seleccionarCategoria(16);
				}
			}
		});
		layoutRecmember.addView(toggleCategoria1);

		toggleCategoria2 = new ToggleButton(getApplicationContext());
		toggleCategoria2.setTextOff("");
		toggleCategoria2.setTextOn("");
		toggleCategoria2.setChecked(false);
		toggleCategoria2.setBackgroundResource(R.drawable.categoria_2);
		toggleCategoria2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					seleccionarCategoria(17);
				}
			}
		});
		layoutRecmember.addView(toggleCategoria2);

		toggleCategoria3 = new ToggleButton(getApplicationContext());
		toggleCategoria3.setTextOff("");
		toggleCategoria3.setTextOn("");
		toggleCategoria3.setChecked(false);
		toggleCategoria3.setBackgroundResource(R.drawable.categoria_3);
		toggleCategoria3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					seleccionarCategoria(18);
				}
			}
		});
		layoutRecmember.addView(toggleCategoria3);

		toggleCategoria4 = new ToggleButton(getApplicationContext());
		// The background is set before the labels here, unlike the other buttons; the order has no
		// effect on the result.
		toggleCategoria4.setBackgroundResource(R.drawable.categoria_4);
		toggleCategoria4.setTextOff("");
		toggleCategoria4.setTextOn("");
		toggleCategoria4.setChecked(false);
		toggleCategoria4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					seleccionarCategoria(19);
				}
			}
		});
		layoutRecmember.addView(toggleCategoria4);
	}

	/**
	 * The id is stored even when categorias is null or has no matching entry; in that case nothing
	 * else changes. Only the first category with that id is used. Every case follows the same
	 * steps: create the adapter once, show only its pager, centre its button, check it and disable
	 * it so the user cannot uncheck the current choice.
	 */
	public void seleccionarCategoria(int idCategoria) {
		this.categoria = idCategoria;
		CategoriaModel c;
		if (categorias != null) {
			for (Iterator<CategoriaModel> iterator = categorias.iterator(); iterator
					.hasNext();) {
				c = iterator.next();
				// The match is by category id; ids other than 15 to 19 reach the default branch
				// and leave the screen as it is.
				if (c.getIdCategory() == idCategoria) {
					switch (idCategoria) {
					case 15:
						if (recmemberFragmentPagerAdapter15 == null) {
							recmemberFragmentPagerAdapter15 = new RecmemberFragmentPagerAdapter(
									getSupportFragmentManager(),
									c.getTemplates().size(), c.getTemplates());
							recmemberViewPager15.setAdapter(recmemberFragmentPagerAdapter15);
						}
						recmemberViewPager15.setVisibility(View.VISIBLE);
						recmemberViewPager16.setVisibility(View.GONE);
						recmemberViewPager17.setVisibility(View.GONE);
						recmemberViewPager18.setVisibility(View.GONE);
						recmemberViewPager19.setVisibility(View.GONE);

						// Centres button number k (1 to 5) with scrollX = k*w - w/2 -
						// screenWidth/2. For button 1 with w=200 and screenWidth=720 this gives
						// -260, which HorizontalScrollView clamps to 0, leaving the strip at its
						// start.
						int tamanyoBoton = toggleCategoria0.getWidth();
						horizontalRecmember.smoothScrollTo((tamanyoBoton * 1)
								- (tamanyoBoton / 2) - (screenWidth / 2), 0);

						// Calling setChecked(true) from code on an unchecked button fires its
						// listener and re-enters this method once; the second pass finds it
						// already checked, so it does not repeat again.
						toggleCategoria0.setChecked(true);
						toggleCategoria0.setEnabled(false);
						toggleCategoria1.setChecked(false);
						toggleCategoria1.setEnabled(true);
						toggleCategoria2.setChecked(false);
						toggleCategoria2.setEnabled(true);
						toggleCategoria3.setChecked(false);
						toggleCategoria3.setEnabled(true);
						toggleCategoria4.setChecked(false);
						toggleCategoria4.setEnabled(true);
						break;
					case 16:
						if (recmemberFragmentPagerAdapter16 == null) {
							recmemberFragmentPagerAdapter16 = new RecmemberFragmentPagerAdapter(
									getSupportFragmentManager(),
									c.getTemplates().size(), c.getTemplates());
							recmemberViewPager16.setAdapter(recmemberFragmentPagerAdapter16);
						}
						recmemberViewPager16.setVisibility(View.VISIBLE);
						recmemberViewPager15.setVisibility(View.GONE);
						recmemberViewPager17.setVisibility(View.GONE);
						recmemberViewPager18.setVisibility(View.GONE);
						recmemberViewPager19.setVisibility(View.GONE);

						int tamanyoBoton1 = toggleCategoria1.getWidth();
						// With w=200 and screenWidth=720, button 2 gives 400-100-360 = -60, which
						// is also clamped to the start.
						horizontalRecmember.smoothScrollTo((tamanyoBoton1 * 2)
								- (tamanyoBoton1 / 2) - (screenWidth / 2), 0);

						toggleCategoria1.setChecked(true);
						toggleCategoria1.setEnabled(false);
						toggleCategoria0.setChecked(false);
						toggleCategoria0.setEnabled(true);
						toggleCategoria2.setChecked(false);
						toggleCategoria2.setEnabled(true);
						toggleCategoria3.setChecked(false);
						toggleCategoria3.setEnabled(true);
						toggleCategoria4.setChecked(false);
						toggleCategoria4.setEnabled(true);
						break;
					case 17:
						if (recmemberFragmentPagerAdapter17 == null) {
							recmemberFragmentPagerAdapter17 = new RecmemberFragmentPagerAdapter(
									getSupportFragmentManager(),
									c.getTemplates().size(), c.getTemplates());
							recmemberViewPager17.setAdapter(recmemberFragmentPagerAdapter17);
						}
						recmemberViewPager17.setVisibility(View.VISIBLE);
						recmemberViewPager15.setVisibility(View.GONE);
						recmemberViewPager16.setVisibility(View.GONE);
						recmemberViewPager18.setVisibility(View.GONE);
						recmemberViewPager19.setVisibility(View.GONE);

						int tamanyoBoton2 = toggleCategoria2.getWidth();
						// Button 3 with w=200 and screenWidth=720 gives 600-100-360 = 140 px of
						// scroll.
						horizontalRecmember.smoothScrollTo((tamanyoBoton2 * 3)
								- (tamanyoBoton2 / 2) - (screenWidth / 2), 0);

						toggleCategoria2.setChecked(true);
						toggleCategoria2.setEnabled(false);
						toggleCategoria0.setChecked(false);
						toggleCategoria0.setEnabled(true);
						toggleCategoria1.setChecked(false);
						toggleCategoria1.setEnabled(true);
						toggleCategoria3.setChecked(false);
						toggleCategoria3.setEnabled(true);
						toggleCategoria4.setChecked(false);
						toggleCategoria4.setEnabled(true);
						break;
					case 18:
						if (recmemberFragmentPagerAdapter18 == null) {
							recmemberFragmentPagerAdapter18 = new RecmemberFragmentPagerAdapter(
									getSupportFragmentManager(),
									c.getTemplates().size(), c.getTemplates());
							recmemberViewPager18.setAdapter(recmemberFragmentPagerAdapter18);
						}
						recmemberViewPager18.setVisibility(View.VISIBLE);
						recmemberViewPager15.setVisibility(View.GONE);
						recmemberViewPager16.setVisibility(View.GONE);
						recmemberViewPager17.setVisibility(View.GONE);
						recmemberViewPager19.setVisibility(View.GONE);

						int tamanyoBoton3 = toggleCategoria3.getWidth();
						horizontalRecmember.smoothScrollTo((tamanyoBoton3 * 4)
								- (tamanyoBoton3 / 2) - (screenWidth / 2), 0);

						toggleCategoria3.setChecked(true);
						toggleCategoria3.setEnabled(false);
						toggleCategoria0.setChecked(false);
						toggleCategoria0.setEnabled(true);
						toggleCategoria1.setChecked(false);
						toggleCategoria1.setEnabled(true);
						toggleCategoria2.setChecked(false);
						toggleCategoria2.setEnabled(true);
						toggleCategoria4.setChecked(false);
						toggleCategoria4.setEnabled(true);
						break;
					case 19:
						if (recmemberFragmentPagerAdapter19 == null) {
							recmemberFragmentPagerAdapter19 = new RecmemberFragmentPagerAdapter(
									getSupportFragmentManager(),
									c.getTemplates().size(), c.getTemplates());
							recmemberViewPager19.setAdapter(recmemberFragmentPagerAdapter19);
						}
						recmemberViewPager19.setVisibility(View.VISIBLE);
						recmemberViewPager15.setVisibility(View.GONE);
						recmemberViewPager16.setVisibility(View.GONE);
						recmemberViewPager17.setVisibility(View.GONE);
						recmemberViewPager18.setVisibility(View.GONE);

						int tamanyoBoton4 = toggleCategoria4.getWidth();
						horizontalRecmember.smoothScrollTo((tamanyoBoton4 * 5)
								- (tamanyoBoton4 / 2) - (screenWidth / 2), 0);

						toggleCategoria4.setChecked(true);
						toggleCategoria4.setEnabled(false);
						toggleCategoria0.setChecked(false);
						toggleCategoria0.setEnabled(true);
						toggleCategoria1.setChecked(false);
						toggleCategoria1.setEnabled(true);
						toggleCategoria2.setChecked(false);
						toggleCategoria2.setEnabled(true);
						toggleCategoria3.setChecked(false);
						toggleCategoria3.setEnabled(true);
						break;

					default:
						break;
					}
					// Stops the search after the first category whose id matches.
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the bitmap cache; onPause usually does this already, so here it normally finds
		// nothing left.
		mMemoryCache.evictAll();
	}

	/**
	 * onSingleTapConfirmed fires only after the double-tap timeout passes, so a double tap does
	 * not open a template.
	 */
	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A fresh bundle replaces the one from any earlier tap, including one whose dialog was
			// cancelled.
			bundle = new Bundle();

			ViewPager viewPagerVisible;
			int indiceCategoria;
			// The first visible pager from 15 to 18 is used; if none of them is visible, pager 19
			// is used whatever its visibility. The index is a position in categorias, not an id.
			if (recmemberViewPager15.getVisibility() == View.VISIBLE) {
				viewPagerVisible = recmemberViewPager15;
				indiceCategoria = 0;
			} else if (recmemberViewPager16.getVisibility() == View.VISIBLE) {
				viewPagerVisible = recmemberViewPager16;
				indiceCategoria = 1;
			} else if (recmemberViewPager17.getVisibility() == View.VISIBLE) {
				viewPagerVisible = recmemberViewPager17;
				indiceCategoria = 2;
			} else if (recmemberViewPager18.getVisibility() == View.VISIBLE) {
				viewPagerVisible = recmemberViewPager18;
				indiceCategoria = 3;
			} else {
				viewPagerVisible = recmemberViewPager19;
				indiceCategoria = 4;
			}

			// The price label is read from the page whose view is tagged with the current item's
			// position, since the pager's children follow creation order, not page order.
			TextView sello = (TextView)viewPagerVisible.findViewWithTag(viewPagerVisible.getCurrentItem()).findViewById(R.id.imageSello);
			// PRECIO is the label's displayed text, copied as shown.
			bundle.putString("PRECIO", sello.getText().toString());
			bundle.putString("TEMPLATE", categorias.get(indiceCategoria).getTemplates().get(viewPagerVisible.getCurrentItem()).getPathTemplate());

			String freeTemplate = categorias.get(indiceCategoria).getTemplates().get(viewPagerVisible.getCurrentItem()).getIsFree();
			// A null flag or the string "1" counts as free; any other value counts as paid, and a
			// paid choice by a user for whom isPremiumInApp is not 1 also sends a statistics
			// event.
			if (freeTemplate == null) {
				bundle.putBoolean("IS_FREE", true);
			} else {
				if (freeTemplate.equals("1")) {
					bundle.putBoolean("IS_FREE", true);
				} else {
					bundle.putBoolean("IS_FREE", false);
					if (RecmemberUtils.isPremiumInApp(RecmemberFragmentActivity.this) != 1) {
						 EstadisticasUtils.enviarSeleccionPlantillaPago(RecmemberFragmentActivity.this);
					}
				}
			}
			
			// The other template fields use the same list position and current item as TEMPLATE,
			// so all of them describe the same template.
			bundle.putInt("ID_TEMPLATE", categorias.get(indiceCategoria).getTemplates().get(viewPagerVisible.getCurrentItem()).getIdtemplate());
			bundle.putInt("VISUALIZATION", categorias.get(indiceCategoria).getTemplates().get(viewPagerVisible.getCurrentItem()).getVisualization());
			bundle.putString("FONT_NAME", categorias.get(indiceCategoria).getTemplates().get(viewPagerVisible.getCurrentItem()).getFontName());
			// Sends the category id (15 to 19), or -1 if no category was selected.
			bundle.putInt("CATEGORIA", categoria);
			bundle.putString("CREAR", "CREAR");
			bundle.putString("FROM_TEMPLATES", "FROM_TEMPLATES");

			// Kept in a field because the dialog callbacks and nextActivity run later, when this
			// handler has already returned.
			intentSiguiente = new Intent(RecmemberFragmentActivity.this, RecmemberGuardarActivity.class);

			try {
				// Looks up existing drafts using the same final argument 1 that
				// guardarDraftTemporal uses when saving.
				final List<RecmemberModel> draftsTemporales = RecmemberDBDAO.obtenerDrafts(RecmemberUtils.getUserIdInApp(RecmemberFragmentActivity.this), RecmemberFragmentActivity.this, null, 1);

				// When drafts exist, nothing happens until the user answers: OK deletes every
				// listed draft, saves a new one and moves on; Cancel leaves the drafts alone and
				// stays on this screen.
				if (draftsTemporales != null && !draftsTemporales.isEmpty()) {

					// Final copies of the loop values, so the anonymous dialog listener can
					// capture them.
					final int i = indiceCategoria;
					final ViewPager pager = viewPagerVisible;

					new AlertDialog.Builder(RecmemberFragmentActivity.this)
					.setCancelable(false)
					.setMessage(R.string.templates_override)
					.setPositiveButton(R.string.general_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									for (Iterator<RecmemberModel> iterator = draftsTemporales.iterator(); iterator.hasNext();) {
										RecmemberModel r = iterator.next();
										RecmemberDBDAO.eliminarRecmember(r.getRecmemberId(), RecmemberFragmentActivity.this);
									}

									// Reassigns the field from inside the callback, so
									// nextActivity sees the bundle that now holds ID_DRAFT.
									bundle = guardarDraftTemporal(bundle);

									dialog.dismiss();

									nextActivity(i, pager);
								}
							}).setNegativeButton(R.string.general_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											// cancel and dismiss both close the dialog; the bundle
											// built for this tap is simply not used.
											dialog.cancel();
											dialog.dismiss();
										}
									}).create().show();

				} else {

					// With no existing drafts, the draft is saved and the next screen opens with
					// no prompt.
					bundle = guardarDraftTemporal(bundle);
					nextActivity(indiceCategoria, viewPagerVisible);
				}

			} catch (Exception e1) {
				// Only failures from the draft lookup, deletes and saves called directly here are
				// caught; code inside the dialog callbacks runs after this handler returns. The
				// tap is still reported as consumed.
				RecmemberUtils.escribirLog(e1.getMessage(), RecmemberFragmentActivity.this.getClass().getName());
			    e1.printStackTrace();
			} 

			return true;
		}
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the analytics library sees this screen's visible
        // period.
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
		// The null check covers an onPause call arriving before onCreate has created the cache.
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
    }
}
