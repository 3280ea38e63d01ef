/*
 * Shows the upgrade screen: a toolbar, a list of feature rows read from array resources, and a
 * button that shows the price of the "ike_pro" product and runs its in-app purchase. onCreate
 * loads the rows, builds the BillingClient from the key chunks and calls setupBilling. A
 * successful setup sets mIsBillingReady and queries the inventory, and inventoryListener writes
 * the price into the button. Tapping the button calls onClickUpgrade, which starts the purchase
 * flow. onActivityResult hands results to the billing client, and purchaseListener receives the
 * outcome. A valid purchase stores the pro flag and opens MainActivity, while a failure either
 * ends silently on cancel or shows a retry dialog.
 */
package com.lanvovik.ike.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.lanvovik.ike.MainActivity;
import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.AppDefaults;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.billing.BillingClient;
import com.lanvovik.ike.components.billing.BillingResult;
import com.lanvovik.ike.components.billing.Inventory;
import com.lanvovik.ike.components.billing.Purchase;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.ui.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity {

    static final String TAG = UpgradeActivity.class.toString();

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private TextView priceButton;
    private List<UpgradeItem> items;
    private Toolbar toolbar;

    private BillingClient mBillingClient;
    /**
     * Set only after a successful billing setup; until then onClickUpgrade ignores taps.
     */
    private boolean mIsBillingReady;
    /**
     * Result code of the latest activity result, read by purchaseListener to tell a cancelled
     * purchase (code 0) from any other failure.
     */
    private int lastResultCode;

    /**
     * Where a completed purchase is recorded as pro enabled.
     */
    private PreferenceStore proStore;


    /**
     * Shows a dialog with the given title and message. Its "try again" button relaunches the
     * purchase flow with the same product id, request code, listener and payload as
     * onClickUpgrade, so a failure can be retried from the dialog; cancel only dismisses it.
     */
    private void showPurchaseError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);
        final Activity activity = this;
        builder.setPositiveButton(R.string.str_try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                try {
                    mBillingClient.launchPurchaseFlow(activity, "ike_pro", 19831, purchaseListener, "YOUR_DEVELOPER_PAYLOAD");
                } catch (BillingClient.BillingException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * Starts the billing client's setup, and the result decides between offering a retry and
     * querying the product's price. On failure a long Snackbar with a yellow RETRY action appears;
     * RETRY runs setupBilling again and sets the button text to the not-available string while
     * that runs.
     */
    private void setupBilling() {
        mBillingClient.startSetup(new BillingClient.BillingInitListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Snackbar.make(coordinatorLayout, R.string.str_upgrade_purchase_error_iab, Snackbar.LENGTH_LONG).
                            setActionTextColor(Color.YELLOW).setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setupBilling();
                                    priceButton.setText(getResources().getString(R.string.str_upgrade_purchase_not_available));
                                }
                            });
                        }
                    }).show();
                } else {
                    try {
                        final String skus[] = {"ike_pro"};
                        // Queries the inventory for the single product id; inventoryListener
                        // receives the result and updates the button text.
                        mBillingClient.queryInventoryAsync(true, Arrays.asList(skus), null, inventoryListener);
                    } catch (BillingClient.BillingException e) {
                        e.printStackTrace();
                    }
                    // Set after the try block, so purchases are allowed even if the inventory
                    // query throws.
                    mIsBillingReady = true;
                }
            }
        });
    }

    /**
     * Builds items from R.array.upgrade_items, whose entries are references to further arrays.
     * Each inner array gives the title at index 0, the subtitle at 1, the icon drawable at 2 and
     * an optional colour string at 3. Entries that are not resource references read as -1 and are
     * skipped. For example, an inner array with three elements yields an item with a null colour,
     * which the adapter shows untinted.
     */
    private void loadItems() {
        items = new ArrayList<>();
        TypedArray arraysResource = getResources().obtainTypedArray(R.array.upgrade_items);
        for (int i = 0; i < arraysResource.length(); i++) {
            int id = arraysResource.getResourceId(i, -1);
            if (id >= 0) {
                TypedArray ta = getResources().obtainTypedArray(id);
                String color = ta.length() > 3 ? ta.getString(3) : null;
                items.add(new UpgradeItem(ta.getString(0), ta.getString(1), ta.getDrawable(2), color));
                // Typed arrays are pooled by the platform, so each is recycled once it has been
                // read.
                ta.recycle();
            }
        }
        arraysResource.recycle();
    }

    /**
     * Opens MainActivity with the extra "com.lanvovik.ike.proupgrade" set to true; this activity
     * is not finished here.
     */
    private void openMainWithPro() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.lanvovik.ike.proupgrade", true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stored before the result is passed on, so purchaseListener's cancelled check sees this
        // result's code. Results the billing client does not handle go to the default handling.
        lastResultCode = resultCode;
        if (!mBillingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing until setup has succeeded. After that it starts the purchase flow with request
     * code 19831, and purchaseListener gets the outcome; a launch exception is only printed.
     */
    public void onClickUpgrade(View view) {
        if (mIsBillingReady) {
            try {
                mBillingClient.launchPurchaseFlow(this, "ike_pro", 19831, purchaseListener, "YOUR_DEVELOPER_PAYLOAD");
            } catch (BillingClient.BillingException e) {
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------------------------------------------
    // Lifecycle Methods
    //--------------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        proStore = new PreferenceStore(this);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        this.priceButton = (TextView) findViewById(R.id.upgrade_button);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        SpannableString s = new SpannableString(getResources().getString(R.string.page_upsell));
        // Applies the custom typeface to the whole title, from index 0 to its length.
        s.setSpan(new CustomTypefaceSpan(getBaseContext(), "FuturaStd-Medium.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setTitle(s);
        setSupportActionBar(toolbar);

        // The status bar colour is set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View appBarLayout = findViewById(R.id.app_bar_layout);
            DeviceUtils.setStatusBarColor(this, appBarLayout, R.color.statusBarColor);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation arrow finishes this activity instead of navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        // loadItems must run before the adapter is built. The adapter takes this same list and
        // inserts a null header entry at its front, so items then holds one more element than was
        // loaded.
        loadItems();
        UpgradeAdapter adapter = new UpgradeAdapter(items);
        recyclerView.setAdapter(adapter);

        // The billing public key is the concatenation of AppDefaults.keyChunks in array order.
        final StringBuilder publicKey = new StringBuilder();
        for (int i = 0; i < AppDefaults.keyChunks.length; i++)
            publicKey.append(AppDefaults.keyChunks[i]);
        String base64EncodedPublicKey = publicKey.toString();

        // The client must exist before setupBilling, which calls startSetup on it.
        mBillingClient = new BillingClient(this, base64EncodedPublicKey);

        setupBilling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the billing client if it was created and then clears the reference; a dispose
        // failure is only printed.
        if (mBillingClient != null) {
            try {
                mBillingClient.dispose();
            } catch (BillingClient.BillingException e) {
                e.printStackTrace();
            }
        }
        mBillingClient = null;
    }

    //--------------------------------------------------------------------------------
    // Listeners
    //--------------------------------------------------------------------------------

    BillingClient.OnPurchaseFinishedListener purchaseListener =
            new BillingClient.OnPurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    // A failure with result code 0 ends silently, and any other failure shows the
                    // retry dialog. A success for a product id other than "ike_pro" does nothing.
                    if (result.isFailure()) {
                        // Handle error
                        if (lastResultCode == 0) {
                            // result code 0 means the purchase was cancelled; nothing to report
                        } else {
                            // offer to try the purchase again
                            showPurchaseError(getResources().getString(R.string.str_upgrade_purchase_error_title), getResources().getString(R.string.str_upgrade_purchase_error_message));
                        }
                    } else if (purchase.getSku().equals("ike_pro")) {
                        // The payload returned with the purchase must equal the one sent at
                        // launch. A mismatch shows the invalid-purchase error instead of enabling
                        // pro.
                        if (!purchase.getDeveloperPayload().equals("YOUR_DEVELOPER_PAYLOAD")) {
                            showPurchaseError(getResources().getString(R.string.str_upgrade_purchase_error_title), getResources().getString(R.string.str_upgrade_purchase_error_invalid));
                        } else {
                            // Pro is recorded in the preference store before MainActivity is
                            // opened with the pro extra.
                            proStore.setProEnabled(true);
                            openMainWithPro();
                        }
                    }
                }
            };

    /**
     * On failure the button shows the no-price text. On success the price is formatted into the
     * upgrade_button string only when the inventory has non-null details for the product;
     * otherwise the text is left as it was.
     */
    BillingClient.OnInventoryListener inventoryListener = new BillingClient.OnInventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                // Handle failure to query inventory
                priceButton.setText(getResources().getString(R.string.upgrade_button_no_price));
            } else {
                // Continue to act depending on inventory
                if (inventory.hasDetails("ike_pro") && inventory.getSkuDetails("ike_pro") != null) {
                    String priceForUpgrade = inventory.getSkuDetails("ike_pro").getPrice();
                    priceButton.setText(String.format(getResources().getString(R.string.upgrade_button), priceForUpgrade));
                }
            }
        }
    };
}
