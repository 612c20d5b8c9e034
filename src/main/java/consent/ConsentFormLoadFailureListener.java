package consent;

/**
 * Callback that receives a ConsentError when a consent form fails to load.
 */
public interface ConsentFormLoadFailureListener {
	void onConsentFormLoadFailure(ConsentError error);
}
