// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): a signed-in account,
// with the scopes granted to the app and the time its sign-in expires.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class GoogleSignInAccount {
    private final Account account;
    private final Set<Scope> grantedScopes;
    private final long expiresAtMs;

    GoogleSignInAccount(Account account, Set<Scope> grantedScopes, long expiresAtMs) {
        this.account = account;
        this.grantedScopes = grantedScopes;
        this.expiresAtMs = expiresAtMs;
    }

    public Account getAccount() {
        return account;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMs;
    }
}
