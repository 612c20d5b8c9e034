// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served here): the
// consent state, kept in the app's preferences. There is no consent server: an update finds a
// consent form required only when the setting ump.formRequired (a system property) is true, and
// then until the player has answered the form (status OBTAINED) or the state is reset.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    static boolean formRequired() {
        return Boolean.getBoolean("ump.formRequired");
    }

    public int getConsentStatus() {
        return store.getInt("status", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        store.edit().putInt("status", status).apply();
    }

    public boolean isConsentFormAvailable() {
        return formRequired();
    }

    /** The answer comes on the main thread after the call, as the library's does. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        if (!formRequired()) {
            setConsentStatus(ConsentStatus.NOT_REQUIRED);
        } else if (getConsentStatus() != ConsentStatus.OBTAINED) {
            setConsentStatus(ConsentStatus.REQUIRED);
        }
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    /** Forgets the consent state, so the next update asks again. */
    public void reset() {
        store.edit().remove("status").apply();
    }
}
