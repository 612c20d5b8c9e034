// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the activity the sign-in
// intent opens. There is no Google account service here: it signs in the local test account
// (player@localhost) at once, grants the scopes the intent asks for for an hour, keeps the account
// as the last signed in, and returns it as its result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class SignInActivity extends Activity {
    static final String ACCOUNT = "player@localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> scopes = getIntent().getStringArrayListExtra("scopes");
        long expires = System.currentTimeMillis() + 3600_000L;
        GoogleSignIn.store(this).edit().putString("account", ACCOUNT).putStringSet("scopes", new LinkedHashSet<>(scopes))
                .putLong("expires", expires).apply();
        Log.i("GoogleSignIn", "signed in " + ACCOUNT + " with " + scopes);
        setResult(RESULT_OK, new Intent().putExtra("account", ACCOUNT).putStringArrayListExtra("scopes", scopes)
                .putExtra("expires", expires));
        finish();
    }
}
