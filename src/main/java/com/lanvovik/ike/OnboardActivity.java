/*
 * Runs the first-run introduction: a four-page ViewPager tied to a TabLayout, four page
 * indicators, and a background that blends between per-page colors as the pages scroll. A Handler
 * advances the pages on its own until the user first drags the pager. The GoogleApiClient connects
 * in onStart and disconnects in onStop. A sign-in tap made before onConnected is remembered in
 * signInPending and started there. The sign-in result returns through onActivityResult with
 * request code 1 and is stored in PreferenceStore before MainActivity opens, while tapping the
 * action frame opens MainActivity without signing in.
 */
package com.lanvovik.ike;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.signin.SignInHelper;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.ui.ParallaxPageTransformer;
import com.lanvovik.ike.onboard.FixedDurationScroller;
import com.lanvovik.ike.onboard.OnboardPagerAdapter;

import java.lang.reflect.Field;

public class OnboardActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Instance tag for logging.
     */
    private static final String TAG = OnboardActivity.class.getName();
    /**
     * Frame that opens the main screen when clicked.
     */
    private View actionFrame;
    /**
     * Client for communicating with Google APIs.
     */
    private GoogleApiClient apiClient;
    /**
     * Background layout that changes color as user scrolls through pages.
     */
    private View background;
    /**
     * Whether currently connected to Google APIs.
     */
    private boolean connected;
    /**
     * Image indicators that show the current page.
     */
    private ImageView[] pageIndicators;
    /**
     * Array for storing associated page colors.
     */
    private int[] pageColors = new int[4];
    /**
     * Current page of the onboard screen.
     */
    private int selectedPage = -1;
    /**
     * Store of preferences and other settings.
     */
    private PreferenceStore settings = null;
    /**
     * Whether sign in should start once connected.
     */
    private boolean signInPending;
    /**
     * Item index last requested by the auto-advance runnable; it only grows, and autoPage % 4
     * picks the delay before the next advance.
     */
    private int autoPage = 0;
    /**
     * Milliseconds to wait before each advance, indexed by autoPage % 4; entry 0 is used for the
     * first post from onCreate.
     */
    private int[] autoScrollDelays = {5000, 4500, 5000, 5000};
    /**
     * Set on the first drag and never cleared, so once true the auto-advance chain stays ended.
     */
    private boolean userScrolling = false;
    /**
     * Posts the automatic page advance; onDestroy removes what it still holds.
     */
    private Handler handler;

    /**
     * On success copies the account's id, display name, email and photo uri into settings, then
     * replaces this screen with MainActivity; on failure it only shows the error dialog, so the
     * user stays here and can try again.
     */
    private void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            settings.setGoogleSignInId(acct.getId());
            settings.setGoogleSignInName(acct.getDisplayName());
            settings.setGoogleSignInEmail(acct.getEmail());
            if (acct.getPhotoUrl() != null) {
                settings.setGoogleSignInPhotoUri(acct.getPhotoUrl().toString());
            } else {
                // An empty string stands in for a null acct.getPhotoUrl(), so the photo preference is always
                // set.
                settings.setGoogleSignInPhotoUri("");
            }

            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            showSignInError();
        }
    }

    /**
     * The dialog's single button just dismisses it; retrying means tapping the sign-in button
     * again.
     */
    private void showSignInError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_sign_in_error_title));
        builder.setMessage(getResources().getString(R.string.dialog_sign_in_error_body));
        builder.setPositiveButton(R.string.str_try_again,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * The flag is cleared before starting, so a later reconnect does not start a second sign-in
     * for the same tap.
     */
    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
        if (signInPending) {
            signInPending = false;
            SignInHelper.startSignIn(apiClient, this, 1);
        }
    }

    /**
     * A resolvable result is sent with request code 2; on RESULT_OK for it, onActivityResult calls
     * apiClient.connect(). A failure to send is ignored. Anything else shows a dialog for the error
     * code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 2);
            } catch (IntentSender.SendIntentException e) {

            }
        } else {
            // Request code 0 is not one of the codes onActivityResult handles, so nothing follows
            // the dialog closing.
            com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(
                    connectionResult.getErrorCode(),
                    this, 0).show();
        }
    }

    /**
     * The parameter shadows the field: the argument, reduced modulo 4, is the page to show, while
     * this.selectedPage still holds the page highlighted before. Every other indicator is scaled
     * back to 1 and tinted off on each call, but the chosen one is scaled to 1.4 and tinted on
     * only if it changed. Example: the first call from onCreate passes 0 while the field is -1, so
     * indicator 0 grows. pageIndicators must be filled before any call.
     */
    public void updateIndicators(int selectedPage) {
        selectedPage = selectedPage % 4;
        ObjectAnimator animatorX;
        for (int i = 0; i < pageIndicators.length; i++) {
            if (selectedPage != i) {
                PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1f);
                PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1f);
                animatorX = ObjectAnimator.ofPropertyValuesHolder(pageIndicators[i], holderX, holderY);
                animatorX.setDuration(300);
                animatorX.start();
                pageIndicators[i].setAlpha(0.66f);
                pageIndicators[i].setColorFilter(getResources().getColor(R.color.onboardPageIndicatorOff));
            } else {
                if (i != this.selectedPage) {
                    PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1.4f);
                    PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1.4f);
                    animatorX = ObjectAnimator.ofPropertyValuesHolder(pageIndicators[i], holderX, holderY);
                    animatorX.setDuration(300);
                    animatorX.start();
                    pageIndicators[i].setAlpha(0.66f);
                    pageIndicators[i].setColorFilter(getResources().getColor(R.color.onboardPageIndicatorOn));
                }
                // Stored after the check above so a repeat call for the same page does not animate
                // it again.
                this.selectedPage = i;
            }
        }
    }

    /**
     * Finishes after starting MainActivity so the back button does not return to the introduction.
     */
    public void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the sign-in started through SignInHelper; code 2 is the resolution started in
        // onConnectionFailed, after which only RESULT_OK reconnects. Other codes are ignored.
        switch (requestCode) {
            case 1: {
                handleSignInResult(com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data));
                break;
            }

            case 2: {
                if (resultCode == RESULT_OK) {
                    apiClient.connect();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        settings = new PreferenceStore(this);

        background = findViewById(R.id.layout_bg);

        actionFrame = findViewById(R.id.onboardActionFrame);

        actionFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        // Only email is requested beyond DEFAULT_SIGN_IN, which already supplies the id and
        // profile fields that handleSignInResult reads.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Built here but connected only in onStart, so the connected flag stays false until
        // onConnected runs.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Before the client is connected, sign-in waits for onConnected.
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (connected) {
                    SignInHelper.startSignIn(apiClient, OnboardActivity.this, 1);
                } else {
                    signInPending = true;
                }
            }
        });

        // Four indicators, matching the four page colors, the four tabs and the modulo 4 applied
        // to positions throughout.
        pageIndicators = new ImageView[4];

        pageIndicators[0] = (ImageView) findViewById(R.id.onboardPageIndicator1);
        pageIndicators[1] = (ImageView) findViewById(R.id.onboardPageIndicator2);
        pageIndicators[2] = (ImageView) findViewById(R.id.onboardPageIndicator3);
        pageIndicators[3] = (ImageView) findViewById(R.id.onboardPageIndicator4);

        updateIndicators(0);

        pageColors[0] = getResources().getColor(R.color.onboard_page_welcome_bg_color);

        pageColors[1] = getResources().getColor(R.color.onboard_page_prioritize_bg_color);

        pageColors[2] = getResources().getColor(R.color.onboard_page_manage_bg_color);

        pageColors[3] = getResources().getColor(R.color.onboard_page_celebrate_bg_color);

        // Gives page 0's color before any scroll callback arrives.
        background.setBackgroundColor(pageColors[0]);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tab count becomes the page count handed to the adapter below.
        tabLayout.addTab(tabLayout.newTab().setText("Tab 1"));
        tabLayout.addTab(tabLayout.newTab().setText("Tab 2"));
        tabLayout.addTab(tabLayout.newTab().setText("Tab 3"));
        tabLayout.addTab(tabLayout.newTab().setText("Tab 4"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);


        // Registers four page views by id, each with its own pair of factors, in the transformer
        // the pager applies as pages scroll.
        ParallaxPageTransformer tx = new ParallaxPageTransformer()
                .addLayer(new ParallaxPageTransformer.ParallaxLayer(R.id.onboardTitleView, -5f, -15f))
                .addLayer(new ParallaxPageTransformer.ParallaxLayer(R.id.onboardImageView, -3f, -3f))
                .addLayer(new ParallaxPageTransformer.ParallaxLayer(R.id.onboardGifView, -.4f, -.4f))
                .addLayer(new ParallaxPageTransformer.ParallaxLayer(R.id.onboardBodyView, -.5f, -2f));

        // The true argument makes the pager draw its pages in reverse order.
        pager.setPageTransformer(true, tx);

        // Final because the page change listener below asks it for the pages to notify.
        final OnboardPagerAdapter pagerAdapter = new OnboardPagerAdapter(
                getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(pagerAdapter);

        // Advances the pages automatically until the user drags the pager.
        handler = new Handler(Looper.getMainLooper());
        // The first advance comes 5000 ms after onCreate. The runnable posts itself again only
        // while userScrolling is false, so after the first drag the chain ends at its next tick;
        // onDestroy ends it too.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!userScrolling) {
                    autoPage += 1;
                    // autoPage is not wrapped here; only the delay lookup and the listener
                    // callbacks reduce positions modulo 4.
                    pager.setCurrentItem(autoPage, true);
                    handler.postDelayed(this, autoScrollDelays[autoPage % 4]);
                }
            }
        }, autoScrollDelays[autoPage % 4]);

        // Swaps the pager's private field "mScroller" for a FixedDurationScroller. If the field is missing
        // or of another type, the error is logged and the pager is left as it was.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(pager.getContext());
            mScroller.set(pager, scroller);
        } catch (Exception e) {
            Log.e(TAG, "Error changing the scroller ", e);
        }
        // Extending TabLayoutOnPageChangeListener keeps the tabs following the pager; the
        // overrides add drag detection, the color blend and the show and hide calls.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            // Page last passed to onPageSelected, so the page being left can be told it is hidden.
            int lastPosition = 0;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Only a drag sets the flag; setCurrentItem with smooth scrolling from the
                // auto-advance goes through SETTLING, not DRAGGING.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    userScrolling = true;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Reduced so the color table, and the tab listener called at the end, only see
                // pages 0 to 3.
                position = position % 4;

                // Between offsets 0.25 and 0.75 the offset is rescaled to a 0 to 1 fraction and
                // each channel is mixed linearly; outside that band the nearer page's color is
                // held. Example: offset 0.5 gives (0.5 - 0.25) / 0.5 = 0.5, an even mix, and
                // offset 0.6 gives 0.7, mostly the next page.
                if (positionOffset > 0) {
                    if (positionOffset >= .25f && positionOffset <= .75f) {
                        float fraction = positionOffset - .25f;
                        fraction = fraction / .5f;
                        int c1 = pageColors[position];
                        // The wrap makes page 3 blend toward page 0.
                        int c2 = pageColors[(position + 1) % 4];

                        int r = (int) ((Color.red(c2) * fraction) + (Color.red(c1) * (1f - fraction)));
                        int g = (int) ((Color.green(c2) * fraction) + (Color.green(c1) * (1f - fraction)));
                        int b = (int) ((Color.blue(c2) * fraction) + (Color.blue(c1) * (1f - fraction)));

                        // Alpha is forced to 255, so any alpha in the page colors is dropped.
                        background.setBackgroundColor(Color.argb(255, r, g, b));
                    } else {
                        if (positionOffset < .25f) {
                            background.setBackgroundColor(pageColors[position]);
                        } else if (positionOffset > .75f) {
                            background.setBackgroundColor(pageColors[(position + 1) % 4]);
                        }
                    }
                } else {
                    // An offset of 0 means the pager rests on a page, so its color is set exactly.
                    background.setBackgroundColor(pageColors[position]);
                }
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                position = position % 4;
                // The new page hears onPageShown before the old one hears onPageHidden; either
                // call is skipped when the adapter returns null, and no hide is sent when the
                // position repeats.
                if (pagerAdapter.getPage(position) != null) {
                    pagerAdapter.getPage(position).onPageShown();
                }
                if (lastPosition != position &&
                        pagerAdapter.getPage(lastPosition) != null) {
                    pagerAdapter.getPage(lastPosition).onPageHidden();
                }

                lastPosition = position;
                updateIndicators(position);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DeviceUtils.setStatusBarColor(this, null, R.color.statusBarColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Connecting on every start pairs with the disconnect in onStop.
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
        // Reset here because only onConnected sets it, so a sign-in tap after a restart is queued
        // until the next onConnected.
        connected = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token matches every queued callback and message, so the auto-advance runnable is
        // dropped whatever its state.
        handler.removeCallbacksAndMessages(null);
    }
}
