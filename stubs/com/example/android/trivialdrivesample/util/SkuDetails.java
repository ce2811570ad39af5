// Stand-in for Google Play in-app billing (not the real store): a product and its price.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String price;

    public SkuDetails(String sku, String price) {
        this.price = price;
    }

    public String getPrice() { return price; }
}
