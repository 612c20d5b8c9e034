/*
 * Drives the consent flow once consent information has updated. If a form is available, it loads
 * the form with a new instance of this class as the success listener and a ConsentErrorCallback as
 * the failure listener; once loaded, the form is shown only when the consent status is 2. The
 * result callback gets TRUE when the form is shown, and FALSE when no form is available or the
 * status differs. ConsentFormLoader restarts the load after each dismissal, so the callback can be
 * invoked once per round.
 */
package app.game;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import kotlin.jvm.functions.Function1;

public final class ConsentFormCallback implements ConsentInformation.OnConsentInfoUpdateSuccessListener, UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    public final ConsentInformation consentInfo;
    public final MainGameActivityHelper game;
    public final Activity activity;
    public final Function1 callback;

    public ConsentFormCallback(ConsentInformation consentInfo, MainGameActivityHelper game, Activity activity, Function1 callback1) {
        this.consentInfo = consentInfo;
        this.game = game;
        this.activity = activity;
        this.callback = callback1;
    }

    /**
     * The two constructors differ only in argument order and fill the same fields.
     */
    public ConsentFormCallback(ConsentInformation consentInfo, Activity activity, MainGameActivityHelper game, Function1 callback1) {
        this.consentInfo = consentInfo;
        this.activity = activity;
        this.game = game;
        this.callback = callback1;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm shower) {
        // A null form leaves the callback uninvoked.
        if (shower != null) {
            ConsentInformation info = this.consentInfo;
            int formStatus = info.getConsentStatus();
            
            if (formStatus == 2) {
                Analytics logger = MainGameActivityHelper.eventLogger;
                logger.logEvent("consent_form_shown");
                ConsentFormLoader loader = new ConsentFormLoader(info, this.game, this.activity, this.callback);
                shower.show(this.activity, loader);
                Function1 resultCb = this.callback;
                Boolean result = Boolean.TRUE;
                // TRUE is sent right after show is called, before the user has dismissed the form.
                resultCb.invoke(result);
            } else {
                Function1 noCb = this.callback;
                Boolean falseVal = Boolean.FALSE;
                noCb.invoke(falseVal);
            }
        }
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        ConsentInformation info = this.consentInfo;
        boolean available = info.isConsentFormAvailable();
        if (available) {
            Activity hostActivity = this.activity;
            MainGameActivityHelper gameCtx = this.game;
            Function1 cb = this.callback;
            ConsentFormCallback formCb = new ConsentFormCallback(info, gameCtx, hostActivity, cb);
            ConsentErrorCallback errorCb = new ConsentErrorCallback(gameCtx, cb);
            
            UserMessagingPlatform.loadConsentForm(hostActivity, formCb, errorCb);
        } else {
            this.callback.invoke(Boolean.FALSE);
        }
    }
}
