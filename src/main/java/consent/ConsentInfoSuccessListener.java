package consent;

/**
 * Callback with no arguments, invoked when consent information updates successfully.
 */
public interface ConsentInfoSuccessListener {
	void onConsentInfoUpdateSuccess();
}
