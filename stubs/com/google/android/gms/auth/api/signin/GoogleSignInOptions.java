// Stand-in for Google Play services' GoogleSignInOptions (play-services-auth): what a sign-in asks
// for, given to GoogleApiClient.Builder.addApi with Auth.GOOGLE_SIGN_IN_API.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * Asks for the user's id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    // whether the email address is asked for too (requestEmail)
    private final boolean emailRequested;

    private GoogleSignInOptions(boolean emailRequested) {
        this.emailRequested = emailRequested;
    }

    public static final class Builder {

        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            this.emailRequested = options.emailRequested;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested);
        }
    }
}
