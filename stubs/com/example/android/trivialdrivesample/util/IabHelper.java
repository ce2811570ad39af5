// Stand-in for Google Play in-app billing (not the real store). Setup succeeds and nothing is
// paid: the inventory holds only the purchases that a test's own call to comprarParaPrueba adds,
// and a purchase flow for any other product is refused. Prices come from a small catalogue.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Set<String> COMPRAS = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<String, String> PRECIOS = new HashMap<String, String>();
    static {
        PRECIOS.put("712345", "0,99 €");
        PRECIOS.put("71234", "1,99 €");
        PRECIOS.put("7123456", "2,99 €");
        PRECIOS.put("7123457", "19,99 €");
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    /**
     * Both arguments are ignored here; the sample's helper keeps the public key to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Only tests call this: the store then reports the product as bought. */
    public static void comprarParaPrueba(String sku) { COMPRAS.add(sku); }

    public static void olvidarCompras() { COMPRAS.clear(); }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() { listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")); }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (COMPRAS) {
            for (String sku : COMPRAS) inventory.purchases.put(sku, new Purchase(sku));
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (PRECIOS.containsKey(sku)) inventory.skuDetails.put(sku, new SkuDetails(sku, PRECIOS.get(sku)));
            }
        }
        handler.post(new Runnable() {
            public void run() { listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory); }
        });
    }

    /**
     * The activity and request code are ignored and no purchase screen is started; the outcome
     * depends only on comprarParaPrueba.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        final boolean pagado = COMPRAS.contains(sku);
        handler.post(new Runnable() {
            public void run() {
                if (pagado) listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
                else listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
            }
        });
    }

    /**
     * Always false in this stub, unlike the sample's helper. That helper returns true and delivers
     * the purchase result when the request code matches the one its purchase flow started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        COMPRAS.remove(purchase.getSku());
        handler.post(new Runnable() {
            public void run() { listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())); }
        });
    }
}
