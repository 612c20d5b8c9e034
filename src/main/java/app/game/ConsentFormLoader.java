/*
 * Closes the consent loop by handing the same activity, consent information and result callback to
 * a new ConsentFormCallback and ConsentErrorCallback pair. The next load goes straight to
 * onConsentFormLoadSuccess, so the form is shown again while the status stays 2. The rounds stop
 * when a loaded form finds another status or a load fails.
 */
package app.game;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import kotlin.jvm.functions.Function1;

/**
 * Dismiss listener for a shown consent form. onConsentFormDismissed restarts the load with fresh
 * callbacks around the same result callback.
 */
public final class ConsentFormLoader implements ConsentForm.OnConsentFormDismissedListener {
    public final Activity activity;
    public final MainGameActivityHelper game;
    public final ConsentInformation consentInfo;
    public final Function1 callback;

    public ConsentFormLoader(ConsentInformation consentInfo, MainGameActivityHelper game, Activity activity, Function1 callback1) {
        this.activity = activity;
        this.game = game;
        this.consentInfo = consentInfo;
        this.callback = callback1;
    }

    @Override
    public final void onConsentFormDismissed(FormError formError) {
        Activity hostActivity = this.activity;
        MainGameActivityHelper gameCtx = this.game;
        ConsentInformation info = this.consentInfo;
        Function1 cb = this.callback;
        ConsentFormCallback formCb = new ConsentFormCallback(info, gameCtx, hostActivity, cb);
        ConsentErrorCallback errorCb = new ConsentErrorCallback(gameCtx, cb);
        
        UserMessagingPlatform.loadConsentForm(hostActivity, formCb, errorCb);
    }
}
