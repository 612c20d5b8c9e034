package app.game;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzj;

import app.window.HostActivity;
import consent.ConsentFormDismissListener;

/**
 * Dismiss listener for a shown consent form. requestConsentForm restarts the load with fresh
 * callbacks around the same result callback.
 */
public final class ConsentFormLoader implements ConsentFormDismissListener {
    public final HostActivity activity;
    public final MainGameActivityHelper game;
    public final zzj consentInfo;
    public final ResultCallback2 callback;

    public ConsentFormLoader(zzj consentInfo, MainGameActivityHelper game, HostActivity activity, ResultCallback2 callback1) {
        this.activity = activity;
        this.game = game;
        this.consentInfo = consentInfo;
        this.callback = callback1;
    }

    public final void requestConsentForm() {
        HostActivity hostActivity = this.activity;
        MainGameActivityHelper gameCtx = this.game;
        zzj info = this.consentInfo;
        ResultCallback2 cb = this.callback;
        ConsentFormCallback formCb = new ConsentFormCallback(info, gameCtx, hostActivity, cb);
        ConsentErrorCallback errorCb = new ConsentErrorCallback(gameCtx, cb);
        
        // Same load call as in ConsentFormCallback. The result arrives asynchronously.
        zza.zza(hostActivity).zzc().zzb(formCb, errorCb);
    }
}
