/*
 * Handles both consent failure cases, fetching consent information and loading the form. Each logs
 * a consent_form_error event whose p0 names the failed stage and whose p1 carries the form error
 * code as text, then reports FALSE to the result callback. It is created next to a
 * ConsentFormCallback that shares the same callback.
 */
package app.game;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class ConsentErrorCallback implements ConsentInformation.OnConsentInfoUpdateFailureListener, UserMessagingPlatform.OnConsentFormLoadFailureListener {
    public final Function1 callback;

    public ConsentErrorCallback(MainGameActivityHelper game, Function1 callback1) {
        this.callback = callback1;
    }

    @Override
    public void onConsentFormLoadFailure(FormError error) {
        Analytics logger = MainGameActivityHelper.eventLogger;
        Pair[] errorArgs = new Pair[2];
        String errType = "onLoadContent";
        errorArgs[0] = new Pair("p0", errType);
        // The numeric error code is sent as its decimal text, e.g. code 3 becomes "3".
        String errCode = String.valueOf(error.getErrorCode());
        errorArgs[1] = new Pair("p1", errCode);
        logger.logEventWithArgs("consent_form_error", errorArgs);
        this.callback.invoke(Boolean.FALSE);
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        Analytics logger = MainGameActivityHelper.eventLogger;
        Pair[] errorArgs = new Pair[2];
        String errType = "onObtainInfo";
        errorArgs[0] = new Pair("p0", errType);
        String errCode = String.valueOf(error.getErrorCode());
        errorArgs[1] = new Pair("p1", errCode);
        logger.logEventWithArgs("consent_form_error", errorArgs);
        this.callback.invoke(Boolean.FALSE);
    }
}
