// Stand-in for the OAuth credential of google-api-client-android (GoogleAccountCredential): the
// members the app calls. It asks no token service; requests go out as they are (the Drive stand-in
// server, server.DriveServer, takes them without a token).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class GoogleAccountCredential implements HttpRequestInitializer {
    private final List<String> scopes;
    private Account selectedAccount;

    private GoogleAccountCredential(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(scopes);
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    public void setSelectedAccount(Account account) {
        this.selectedAccount = account;
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
