// Stand-in part of the billing client for the app store (Google Play's in-app billing), which no
// machine here has: a purchase the store holds for the user. Only code in this package (tests)
// makes one.
package com.lanvovik.ike.components.billing;

public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
