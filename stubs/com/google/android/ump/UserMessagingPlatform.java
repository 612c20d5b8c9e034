// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served here): the
// members the app calls. A form loads while one is required (see ConsentInformation); showing it
// opens a plain dialog that asks for consent, and either answer obtains the consent.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** The form, or the failure listener gets an error when none is required; on the main thread. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation information = new ConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ConsentInformation.formRequired()) {
                onSuccess.onConsentFormLoadSuccess((activity, onDismissed) -> show(activity, information, onDismissed));
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INTERNAL_ERROR, "no consent form is required"));
            }
        });
    }

    private static void show(Activity activity, ConsentInformation information, ConsentForm.OnConsentFormDismissedListener onDismissed) {
        Log.i("UMP", "consent form shown");
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy choices")
                .setMessage("This game and its partners use data from your device to measure how the game is played.")
                .setPositiveButton("Consent", (dialog, which) -> Log.i("UMP", "consent given"))
                .setNegativeButton("Do not consent", (dialog, which) -> Log.i("UMP", "consent refused"))
                .setOnDismissListener(dialog -> {
                    information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                    onDismissed.onConsentFormDismissed(null);
                })
                .show();
    }
}
