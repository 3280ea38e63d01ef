// Stand-in for Google Play services' Auth (play-services-auth), whose sign-in runs in the device's
// Play services app. The stand-in's GoogleSignInApi answers "not signed in": no machine here has an
// account to sign in with.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return notSignedIn();
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return new OptionalPendingResult<GoogleSignInResult>(notSignedIn());
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>(new Status(STATUS_SUCCESS));
        }
    };

    /**
     * The action of the sign-in intent; no activity here answers it.
     */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    // status codes of Play services' CommonStatusCodes
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_SIGN_IN_REQUIRED = 4;

    private Auth() {
    }

    private static GoogleSignInResult notSignedIn() {
        return new GoogleSignInResult(null, new Status(STATUS_SIGN_IN_REQUIRED));
    }
}
