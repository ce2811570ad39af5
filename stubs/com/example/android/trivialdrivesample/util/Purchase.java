// Stand-in for Google Play in-app billing (not the real store): a purchase that billing reports.
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
