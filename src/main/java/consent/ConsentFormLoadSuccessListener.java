package consent;

/**
 * Callback handed the loaded form as a ConsentFormShower ready to display.
 */
public interface ConsentFormLoadSuccessListener {
	void onConsentFormLoadSuccess(ConsentFormShower consentForm);
}
