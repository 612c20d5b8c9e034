package app.game;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzj;

import app.window.HostActivity;
import consent.ConsentFormLoadSuccessListener;
import consent.ConsentFormShower;
import consent.ConsentInfoSuccessListener;

/**
 * Drives the consent flow. Once info is updated it loads the form, and once loaded it shows the
 * form if needed. Each completed path invokes the callback once, with whether the form was shown.
 */
public final class ConsentFormCallback implements ConsentInfoSuccessListener, ConsentFormLoadSuccessListener {
    public final zzj consentInfo;
    public final MainGameActivityHelper game;
    public final HostActivity activity;
    public final ResultCallback2 callback;

    public ConsentFormCallback(zzj consentInfo, MainGameActivityHelper game, HostActivity activity, ResultCallback2 callback1) {
        this.consentInfo = consentInfo;
        this.game = game;
        this.activity = activity;
        this.callback = callback1;
    }

    /**
     * Differs from the first constructor only in argument order. Both set the same fields.
     */
    public ConsentFormCallback(zzj consentInfo, HostActivity activity, MainGameActivityHelper game, ResultCallback2 callback1) {
        this.consentInfo = consentInfo;
        this.activity = activity;
        this.game = game;
        this.callback = callback1;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentFormShower shower) {
        // With a null shower the callback is not invoked at all.
        if (shower != null) {
            zzj info = this.consentInfo;
            int formStatus = info.getConsentStatus();
            
            // Only status 2 shows the form. Every other status reports false.
            if (formStatus == 2) {
                Analytics logger = MainGameActivityHelper.eventLogger;
                logger.logEvent("consent_form_shown");
                ConsentFormLoader loader = new ConsentFormLoader(info, this.game, this.activity, this.callback);
                shower.show(this.activity, loader);
                ResultCallback2 resultCb = this.callback;
                Boolean result = Boolean.TRUE;
                // Reports true as soon as show is requested, before dismissal. Dismissal is
                // handled by ConsentFormLoader.
                resultCb.invoke(result);
            } else {
                ResultCallback2 noCb = this.callback;
                Boolean falseVal = Boolean.FALSE;
                noCb.invoke(falseVal);
            }
        }
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        zzj info = this.consentInfo;
        boolean available = info.isConsentFormAvailable();
        if (available) {
            HostActivity hostActivity = this.activity;
            MainGameActivityHelper gameCtx = this.game;
            ResultCallback2 cb = this.callback;
            ConsentFormCallback formCb = new ConsentFormCallback(info, gameCtx, hostActivity, cb);
            ConsentErrorCallback errorCb = new ConsentErrorCallback(gameCtx, cb);
            
            // The load result arrives on a fresh callback, and failures go to
            // ConsentErrorCallback.
            zza.zza(hostActivity).zzc().zzb(formCb, errorCb);
        } else {
            this.callback.invoke(Boolean.FALSE);
        }
    }
}
