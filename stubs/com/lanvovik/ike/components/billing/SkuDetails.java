// Stand-in part of the billing client for the app store (Google Play's in-app billing), which no
// machine here has: a product on sale in the store, with its price. Only code in this package
// (tests) makes one.
package com.lanvovik.ike.components.billing;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    String getSku() {
        return sku;
    }

    /**
     * The formatted price, with its currency.
     */
    public String getPrice() {
        return price;
    }
}
