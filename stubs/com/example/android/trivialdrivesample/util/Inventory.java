// Stand-in for Google Play in-app billing (not the real store): the purchases and products billing knows.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public boolean hasPurchase(String sku) { return purchases.containsKey(sku); }
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
    public SkuDetails getSkuDetails(String sku) { return skuDetails.get(sku); }
}
