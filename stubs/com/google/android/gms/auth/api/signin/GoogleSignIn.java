// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the members the app
// calls. A plain local account flow: the sign-in intent opens SignInActivity, which signs in the
// local test account with the scopes asked for; the account is kept in the app's preferences until
// it signs out or revokes access.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    /** The account signed in on this device, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String name = store.getString("account", null);
        if (name == null) {
            return null;
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : store.getStringSet("scopes", Collections.emptySet())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(new Account(name, "com.google"), scopes, store.getLong("expires", 0L));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The result of the sign-in activity: the account it signed in, or a failure when it gave none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("account") == null) {
            return Tasks.forException(new IllegalStateException("sign-in cancelled"));
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : data.getStringArrayListExtra("scopes")) {
            scopes.add(new Scope(uri));
        }
        return Tasks.forResult(new GoogleSignInAccount(new Account(data.getStringExtra("account"), "com.google"), scopes,
                data.getLongExtra("expires", 0L)));
    }
}
