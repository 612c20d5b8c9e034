// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the options of a
// sign-in request (email and the scopes asked for).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    /**
     * Asks for no scopes here, unlike the library's DEFAULT_SIGN_IN, which requests the user's ID
     * and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, Collections.emptySet());

    final boolean email;
    final Set<Scope> scopes;

    private GoogleSignInOptions(boolean email, Set<Scope> scopes) {
        this.email = email;
        this.scopes = scopes;
    }

    public static final class Builder {
        private boolean email;
        private final Set<Scope> scopes = new LinkedHashSet<>();

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, Collections.unmodifiableSet(new LinkedHashSet<>(scopes)));
        }
    }
}
