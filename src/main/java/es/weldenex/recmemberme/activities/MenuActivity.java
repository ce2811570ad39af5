/*
 * Shows the main menu as a paged carousel in which the centred page shows a large airplane image
 * and its content while neighbouring pages shrink. onCreate builds a bitmap memory cache, wires
 * the pager and its scroll listener, and starts asynchronous in-app billing setup; when setup
 * succeeds, an inventory query stores a PREMIUM flag in the USER_PREFS preferences. After the
 * first layout it jumps to the page named by the FRAGMENT intent extra. seleccionarPaginaRecmember
 * serves both that jump and the page-selected callback, and onResume re-reads premium status.
 */
package es.weldenex.recmemberme.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.google.analytics.tracking.android.EasyTracker;

import es.weldenex.recmemberme.AyudaActivity;
import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.adapters.MenuFragmentPagerAdapter;
import es.weldenex.recmemberme.application.RecmemberApplication;
import es.weldenex.recmemberme.constants.RecmemberConstants;
import es.weldenex.recmemberme.utils.RecmemberUtils;
import es.weldenex.recmemberme.views.MenuViewPager;

public class MenuActivity extends FragmentActivity {

	private MenuViewPager pagerMenu;
	/**
	 * Public, so other code holding this activity can reach it; its capacity is counted in bytes
	 * because sizeOf below returns byte sizes.
	 */
	public LruCache<String, Bitmap> mMemoryCache;
	private MenuFragmentPagerAdapter menuFragmentPagerAdapter;
	private ImageView imagePagerSelloPremium;
	private IabHelper iabHelper;
	private RelativeLayout layoutMenuLayout;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_pager_layout);

		final ActivityManager am = (ActivityManager) MenuActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
		// With a memory class of 64 this is 67108864 bytes, so the cache gets 8388608 bytes, an
		// eighth of the app's budget.
		final int memClassBytes = am.getMemoryClass() * 1024 * 1024;
		final int cacheSize = memClassBytes / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			@SuppressLint("NewApi")
			protected int sizeOf(String key, Bitmap bitmap) {
				// getByteCount only exists from API 12, so older devices compute the same size as
				// row bytes times height.
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		imagePagerSelloPremium = (ImageView) findViewById(R.id.imagePagerSelloPremium);

		menuFragmentPagerAdapter = new MenuFragmentPagerAdapter(getSupportFragmentManager());

		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();

		pagerMenu = (MenuViewPager) findViewById(R.id.pagerMenu);
		// Keeps up to three pages on each side attached, so the resize loops find them as pager
		// children.
		pagerMenu.setOffscreenPageLimit(3);
		pagerMenu.setAdapter(menuFragmentPagerAdapter);
		pagerMenu.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position,	float relativeOffset, int arg2) {
				ImageView imageAvion;
				for (int i = 0; i < pagerMenu.getChildCount(); i++) {

					ViewGroup layoutContenedorFondoRecmember = (ViewGroup) pagerMenu.getChildAt(i);

					View hijoFor = layoutContenedorFondoRecmember.getChildAt(0);
					Integer hijoTag = (Integer) hijoFor.getTag();

					// The current page being dragged forward shrinks from 50% toward 30% as the
					// offset grows.
					if (hijoTag == position) {
						if (position == pagerMenu.getCurrentItem()) {

							imageAvion = (ImageView) hijoFor.findViewById(R.id.imageAvion);
							
							if (imageAvion != null){
								ViewGroup.LayoutParams layoutParamsAvion = imageAvion.getLayoutParams();
								layoutParamsAvion.height = Math.round((hijoFor.getHeight() * 0.5f) - ((hijoFor.getHeight() * 0.5f) - (hijoFor.getHeight() * 0.3f)) * Math.abs(relativeOffset)) / 2;
								layoutParamsAvion.width = Math.round((hijoFor.getWidth() * 0.5f) - ((hijoFor.getWidth() * 0.5f) - (hijoFor.getWidth() * 0.3f)) * Math.abs(relativeOffset));
								imageAvion.setLayoutParams(layoutParamsAvion);
							}

						}
					}
					// When scrolling back, position is the previous page and the offset falls
					// toward 0, so the current page shrinks from 50% back to 30%.
					if (hijoTag == pagerMenu.getCurrentItem() && position < pagerMenu.getCurrentItem()){
						imageAvion = (ImageView) hijoFor.findViewById(R.id.imageAvion);
						
						if (imageAvion != null){
							ViewGroup.LayoutParams layoutParamsAvion = imageAvion.getLayoutParams();
							layoutParamsAvion.height = Math.round((hijoFor.getHeight() * 0.3f) + ((hijoFor.getHeight() * 0.5f) - (hijoFor.getHeight() * 0.3f)) * Math.abs(relativeOffset)) / 2;
							layoutParamsAvion.width = Math.round((hijoFor.getWidth() * 0.3f) + ((hijoFor.getWidth() * 0.5f) - (hijoFor.getWidth() * 0.3f)) * Math.abs(relativeOffset));
							imageAvion.setLayoutParams(layoutParamsAvion);
						}						
					}
					// During a backward scroll the other pages, including the incoming previous
					// page, grow from 30% toward 50% as the offset falls toward 0.
					if (hijoTag != pagerMenu.getCurrentItem() && position < pagerMenu.getCurrentItem()) {
						imageAvion = (ImageView) hijoFor.findViewById(R.id.imageAvion);
						if (imageAvion != null){
							ViewGroup.LayoutParams layoutParamsAvion = imageAvion.getLayoutParams();
							layoutParamsAvion.height = Math.round((hijoFor.getHeight() * 0.5f) - ((hijoFor.getHeight() * 0.5f) - (hijoFor.getHeight() * 0.3f)) * Math.abs(relativeOffset)) / 2;
							layoutParamsAvion.width = Math.round((hijoFor.getWidth() * 0.5f) - ((hijoFor.getWidth() * 0.5f) - (hijoFor.getWidth() * 0.3f)) * Math.abs(relativeOffset));
							imageAvion.setLayoutParams(layoutParamsAvion);
						}
					}
					// During a forward scroll the other pages, including the incoming next page,
					// grow toward 50% as the offset approaches 1.
					if (hijoTag != pagerMenu.getCurrentItem() && position == pagerMenu.getCurrentItem()) {
						imageAvion = (ImageView) hijoFor.findViewById(R.id.imageAvion);
						if (imageAvion != null){						
							ViewGroup.LayoutParams layoutParamsAvion = imageAvion.getLayoutParams();
							layoutParamsAvion.height = Math.round((hijoFor.getHeight() * 0.3f) + ((hijoFor.getHeight() * 0.5f) - (hijoFor.getHeight() * 0.3f)) * Math.abs(relativeOffset)) / 2;
							layoutParamsAvion.width = Math.round((hijoFor.getWidth() * 0.3f) + ((hijoFor.getWidth() * 0.5f) - (hijoFor.getWidth() * 0.3f)) * Math.abs(relativeOffset));
							imageAvion.setLayoutParams(layoutParamsAvion);
						}
					}
				}
			}

			@Override
			public void onPageSelected(int pageSelected) {
				seleccionarPaginaRecmember(pageSelected);

			}
		});

		// A negative margin makes pages overlap so that the neighbours show at the sides; with a
		// width of 1080 the margin is -432.
		pagerMenu.setPageMargin(-Math.round(width / 2.5f));

		ImageView imageCuadro = (ImageView) findViewById(R.id.imageCuadro);
		ViewGroup.LayoutParams cuadroParams = imageCuadro.getLayoutParams();
		// The frame's height becomes half the screen width, for example 540 for a width of 1080.
		cuadroParams.height = Math.round(width * 0.5f);
		imageCuadro.setLayoutParams(cuadroParams);

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify
		// signatures with
		iabHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("BILLING", "Problem setting up In-app Billing: " + result);
				} else {
					// Hooray, IAB is fully set up!
					IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inventory) {

							if (result.isFailure()) {

								// handle error
								Toast.makeText(MenuActivity.this, getString(R.string.premium_error),
										Toast.LENGTH_LONG).show();

							} else {

								SharedPreferences sp = getSharedPreferences("USER_PREFS", MODE_PRIVATE);
								SharedPreferences.Editor spEditor = sp.edit();

								// Premium is granted if either product is owned, or if both debug
								// constants are true.
								if (inventory.hasPurchase("7123456") || inventory.hasPurchase("7123457") || (RecmemberConstants.DEPURANDO && RecmemberConstants.PREMIUM)) {

									spEditor.putInt("PREMIUM", 1);

									final SharedPreferences spUser = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);

									int idUser = spUser.getInt("USER_ID", -1);

									// The seal is shown only when a stored USER_ID is positive;
									// the default of -1 means no user is stored.
									if (idUser > 0) {
										imagePagerSelloPremium.setVisibility(View.VISIBLE);
									}
								} else {

									spEditor.putInt("PREMIUM", 0);

									imagePagerSelloPremium.setVisibility(View.INVISIBLE);
								}

								// commit writes the flag synchronously before the callback
								// returns.
								spEditor.commit();
							}
						}
					};

					// The inventory is only queried after setup has succeeded.
					iabHelper.queryInventoryAsync(mGotInventoryListener);	
				}
			}
		});

		// The extras must exist before getInt can be called on them; a missing or negative
		// FRAGMENT then defaults to page 1.
		if (getIntent().getExtras() == null) {
			getIntent().putExtras(new Bundle());
		}
		if (getIntent().getExtras().getInt("FRAGMENT", -1) < 0) {
			getIntent().putExtra("FRAGMENT", 1); // Reinicia el fragmento que le toca para dejarlo limpio
		}
		// Extraigo la pagina del avionito
		if (getIntent().getExtras() != null && getIntent().getExtras().getInt("FRAGMENT", -1) >= 0) {

			final int finalFragment = getIntent().getExtras().getInt("FRAGMENT", 1);
			layoutMenuLayout = (RelativeLayout) findViewById(R.id.layoutMenuLayout);
			
			// The jump is deferred to the first global layout, because before layout the page
			// views report zero size and the airplane images would be set to zero.
			layoutMenuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


				@Override
				public void onGlobalLayout() {
							
					// The listener removes itself, so only the first layout pass moves the pager.
					layoutMenuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
					pagerMenu.setCurrentItem(finalFragment, true);
					seleccionarPaginaRecmember(finalFragment);
					
				}
			});

		}

		final SharedPreferences sp = getSharedPreferences("USER_PREFS", MODE_PRIVATE);

		// Mostramos la Ayuda Secuenciada
		boolean mostrarAyuda = sp.getBoolean("MOSTRAR_AYUDA", true);
		// MOSTRAR_AYUDA defaults to true when it has never been stored, so the help screen opens
		// in that case.
		if (mostrarAyuda){
			startActivity(new Intent(this, AyudaActivity.class));
		}

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		SharedPreferences sp = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);

		// A value of 1 means premium; any other value hides the seal.
		int compraPremium = RecmemberUtils.isPremiumInApp(MenuActivity.this);
		if (compraPremium == 1) {
			imagePagerSelloPremium.setVisibility(View.VISIBLE);
		} else {
			imagePagerSelloPremium.setVisibility(View.INVISIBLE);
		}

		// The null check guards equals(). When the application's pending action is "ENVIAR", the
		// app forwards to the send screen, and REORDER_TO_FRONT reuses an existing instance of
		// that screen.
		if (((RecmemberApplication) getApplication()).getAccion() != null && ((RecmemberApplication) getApplication()).getAccion().equals("ENVIAR")) {
			Intent i = new Intent(this, RecmemberEnviarActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}

	}

	/**
	 * Snaps every page to the end sizes that the scroll listener interpolates toward. The selected
	 * page gets 50% (height halved) and shows its content; the others get 30% and their content is
	 * GONE. For a height of 800 this gives 200 versus 120.
	 */
	private void seleccionarPaginaRecmember(int pageSelected) {
		ImageView imageAvion;

		View layoutContenido;
		for (int i = 0; i < pagerMenu.getChildCount(); i++) {
			ViewGroup layoutContenedorFondoRecmember = (ViewGroup) pagerMenu.getChildAt(i);

			View hijoFor = layoutContenedorFondoRecmember.getChildAt(0);
			Integer hijoTag = (Integer) hijoFor.getTag();

			// Children without a tag are skipped entirely.
			if (hijoTag != null) {
				imageAvion = (ImageView) hijoFor.findViewById(R.id.imageAvion);
				layoutContenido = hijoFor.findViewById(R.id.layoutContenido);				

				// Mostramos el más cercano y sus imagenes
				if (hijoTag.intValue() == pageSelected) {
					if (imageAvion != null) {
						ViewGroup.LayoutParams layoutParamsAvion = imageAvion.getLayoutParams();
						layoutParamsAvion.height = Math.round(hijoFor.getHeight() * 0.5f / 2);
						layoutParamsAvion.width = Math.round(hijoFor.getWidth() * 0.5f);
						imageAvion.setLayoutParams(layoutParamsAvion);
						layoutContenido.setVisibility(View.VISIBLE);
					}

				} else {

					if (imageAvion != null) {
						ViewGroup.LayoutParams layoutParamsAvion = imageAvion.getLayoutParams();
						layoutParamsAvion.height = Math.round(hijoFor.getHeight() * 0.3f / 2);
						layoutParamsAvion.width = Math.round(hijoFor.getWidth() * 0.3f);
						imageAvion.setLayoutParams(layoutParamsAvion);
						layoutContenido.setVisibility(View.GONE);
					}

				}
			}
		}
		
		if (getIntent().getExtras() == null) {
			getIntent().putExtras(new Bundle());
		}
		// Marks the requested page as consumed; if onCreate runs again with this intent, the
		// negative value is replaced by page 1.
		getIntent().putExtra("FRAGMENT", -1);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Evicting all entries releases the cached bitmaps when the activity is destroyed.
		if (mMemoryCache != null)
			mMemoryCache.evictAll();

	}

	@Override
	public void onStart() {
		// Analytics tracking starts here and is paired with activityStop in onStop.
		super.onStart();

		// ------------GOOGLE TRACKER --------------------
		EasyTracker.getInstance(this).activityStart(this);
		// ----------------FIN GOOGLE TRACKER ----------------------

	}

	@Override
	public void onStop() {
		super.onStop();
		// ------------GOOGLE TRACKER --------------------
		EasyTracker.getInstance(this).activityStop(this);
		// ----------------FIN GOOGLE TRACKER ----------------------
	}

}
