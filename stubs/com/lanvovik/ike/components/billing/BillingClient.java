// Stand-in for the app store behind the project's billing client (Google Play's in-app billing),
// which no machine here has. Its store sells nothing and holds no purchase: setup succeeds, the
// inventory holds no purchase and a purchase flow ends unpaid. Only code among the tests (in this
// package) may put a product on sale or a purchase in the store, through storeDetails and
// storePurchases.
package com.lanvovik.ike.components.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    // the store's response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The products on sale and the user's purchases, by sku: what the stand-in store holds, for
     * every client in the process. Empty unless a test fills them.
     */
    static final Map<String, SkuDetails> storeDetails =
            Collections.synchronizedMap(new HashMap<String, SkuDetails>());
    static final Map<String, Purchase> storePurchases =
            Collections.synchronizedMap(new HashMap<String, Purchase>());

    public interface BillingInitListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Thrown when a call comes while another one is still waiting for the store. The stand-in
     * store answers each call at once, so none is ever waiting.
     */
    public static class BillingException extends Exception {
    }

    private boolean disposed;

    /**
     * base64PublicKey is the app's key that the store's purchases are signed for; the stand-in
     * store signs nothing, so it checks nothing with it.
     */
    public BillingClient(Context context, String base64PublicKey) {
    }

    public void startSetup(BillingInitListener listener) {
        checkNotDisposed();
        listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Queries the purchases, without product details.
     */
    public void queryInventoryAsync(OnInventoryListener listener) throws BillingException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the purchases and, with querySkuDetails, the details of the purchased products and of
     * moreItemSkus. The stand-in store has no subscriptions, so moreSubsSkus finds nothing.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, OnInventoryListener listener)
            throws BillingException {
        checkNotDisposed();
        Inventory inventory = new Inventory();
        List<String> skus = new ArrayList<String>();
        synchronized (storePurchases) {
            for (Purchase purchase : storePurchases.values()) {
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }
        }
        if (querySkuDetails) {
            if (moreItemSkus != null) {
                skus.addAll(moreItemSkus);
            }
            for (String sku : skus) {
                SkuDetails details = storeDetails.get(sku);
                if (details != null) {
                    inventory.addSkuDetails(details);
                }
            }
        }
        listener.onInventoryLoaded(new BillingResult(BILLING_RESPONSE_RESULT_OK,
                "Inventory refresh successful."), inventory);
    }

    /**
     * Buys sku. The stand-in store sells nothing, so the flow ends at once, unpaid: the item is
     * unavailable, or already owned when the store holds a purchase of it.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData)
            throws BillingException {
        checkNotDisposed();
        int response = storePurchases.containsKey(sku)
                ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
        listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
    }

    /**
     * Whether the activity result belongs to a purchase flow of this client, which then handles
     * it. The stand-in's purchase flows end before any activity starts, so none does.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        checkNotDisposed();
        return false;
    }

    /**
     * Ends the client; it cannot be used after this.
     */
    public void dispose() throws BillingException {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("BillingClient was disposed of, so it cannot be used.");
        }
    }
}
