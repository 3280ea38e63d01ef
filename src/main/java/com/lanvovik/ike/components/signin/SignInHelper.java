package com.lanvovik.ike.components.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.a;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.i;
import com.lanvovik.ike.billing.PreferenceStore;

/**
 * Static helpers for signing in and out; stored profile fields are cleared only after sign-out
 * reports back.
 */
public class SignInHelper {
    public interface SignOutCallback {
        void onComplete();
    }

    public static void startSignIn(c apiClient, Activity activity, int requestCode) {
        Intent signInIntent = a.q.a(apiClient);
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * Does nothing when apiClient.i() is false, so the callback never runs and the stored profile
     * fields are kept.
     */
    public static void signOut(c apiClient, final SignOutCallback callback, final PreferenceStore prefs) {
        if (apiClient.i()) {
            a.q.c(apiClient).a(
                    new i<Status>() {
                        @Override
                        public void a(Status status) {
                            // All four stored profile fields are reset to empty strings before the
                            // callback, which may be null.
                            prefs.setGoogleSignInId("");
                            prefs.setGoogleSignInName("");
                            prefs.setGoogleSignInPhotoUri("");
                            prefs.setGoogleSignInEmail("");

                            if (callback != null)
                                callback.onComplete();
                        }
                    }
            );
        }
    }

    public static void revokeAccess(c apiClient) {
        if (a.q.b(apiClient).a()) {
        }
    }
}
