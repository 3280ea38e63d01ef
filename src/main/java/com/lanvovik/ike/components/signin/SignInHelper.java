/*
 * Wraps Google Sign-In calls made through a GoogleApiClient. startSignIn launches the sign-in
 * activity under the caller's request code, and the caller handles the result in its own
 * onActivityResult. signOut runs asynchronously, then clears the four stored profile fields in
 * PreferenceStore and notifies an optional callback.
 */
package com.lanvovik.ike.components.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.lanvovik.ike.billing.PreferenceStore;

public class SignInHelper {
    public interface SignOutCallback {
        void onSignOutComplete();
    }

    public static void startSignIn(GoogleApiClient apiClient, Activity activity, int requestCode) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // The result comes back to the activity's onActivityResult with this requestCode, so
        // callers must use a code they check for there.
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * Does nothing when apiClient.isConnected() is false, so the callback never runs and the stored profile
     * fields are kept.
     */
    public static void signOut(GoogleApiClient apiClient, final SignOutCallback callback, final PreferenceStore prefs) {
        if (apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // These run on any result Status, success or failure, so the stored
                            // profile is cleared either way.
                            prefs.setGoogleSignInId("");
                            prefs.setGoogleSignInName("");
                            prefs.setGoogleSignInPhotoUri("");
                            prefs.setGoogleSignInEmail("");

                            // A null callback is allowed. The preference fields are still cleared.
                            if (callback != null)
                                callback.onSignOutComplete();
                        }
                    }
            );
        }
    }

    public static void revokeAccess(GoogleApiClient apiClient) {
        if (Auth.GoogleSignInApi.silentSignIn(apiClient).isDone()) {
        }
    }
}
