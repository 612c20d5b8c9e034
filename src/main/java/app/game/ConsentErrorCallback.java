package app.game;

import consent.ConsentError;
import consent.ConsentFormLoadFailureListener;
import consent.ConsentInfoFailureListener;

/**
 * Failure side of the consent flow. It logs the failing stage and error code, then reports false
 * so the caller continues without the form.
 */
public final class ConsentErrorCallback implements ConsentInfoFailureListener, ConsentFormLoadFailureListener {
    public final ResultCallback2 callback;

    public ConsentErrorCallback(MainGameActivityHelper game, ResultCallback2 callback1) {
        this.callback = callback1;
    }

    @Override
    public void onConsentFormLoadFailure(ConsentError error) {
        Analytics logger = MainGameActivityHelper.eventLogger;
        Pair[] errorArgs = new Pair[2];
        // p0 tells the two stages apart under a single event name.
        String errType = "onLoadContent";
        errorArgs[0] = new Pair("p0", errType);
        String errCode = String.valueOf(error.code);
        errorArgs[1] = new Pair("p1", errCode);
        logger.logEventWithArgs("consent_form_error", errorArgs);
        this.callback.invoke(Boolean.FALSE);
    }

    @Override
    public void onConsentInfoUpdateFailure(ConsentError error) {
        Analytics logger = MainGameActivityHelper.eventLogger;
        Pair[] errorArgs = new Pair[2];
        // Shares the event name with the form-load failure. Only p0 differs.
        String errType = "onObtainInfo";
        errorArgs[0] = new Pair("p0", errType);
        String errCode = String.valueOf(error.code);
        errorArgs[1] = new Pair("p1", errCode);
        logger.logEventWithArgs("consent_form_error", errorArgs);
        this.callback.invoke(Boolean.FALSE);
    }

    private static final class Pair extends kotlin.Pair {
        Pair(Object first, Object second) {
            super(first, second);
        }
    }
}
