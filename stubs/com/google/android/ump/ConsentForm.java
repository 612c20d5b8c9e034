// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served here): a loaded
// consent form (UserMessagingPlatform.loadConsentForm makes one while a form is required).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}
