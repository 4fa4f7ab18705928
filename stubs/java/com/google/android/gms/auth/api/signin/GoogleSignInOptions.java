package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Google Sign-In's options (Google Sign-In is not part of this project): what a sign-in asks for. */
public final class GoogleSignInOptions {
    /**
     * Holds only the openid scope in this stub, unlike Google Sign-In, whose default also asks for
     * the basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, Collections.singletonList("openid"));

    final String serverClientId;
    final List<String> scopes;

    private GoogleSignInOptions(String serverClientId, List<String> scopes) {
        this.serverClientId = serverClientId;
        this.scopes = scopes;
    }

    public static final class Builder {
        private String serverClientId;
        private final List<String> scopes;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            scopes = new ArrayList<>(options.scopes);
        }

        /** The server's client id, which the returned ID token is issued for. */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            return addScope("email");
        }

        public Builder requestProfile() {
            return addScope("profile");
        }

        public Builder requestId() {
            return addScope("openid");
        }

        private Builder addScope(String scope) {
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, Collections.unmodifiableList(scopes));
        }
    }
}
