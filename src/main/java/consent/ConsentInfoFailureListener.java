package consent;

/**
 * Callback that receives a ConsentError when updating consent information fails.
 */
public interface ConsentInfoFailureListener {
	void onConsentInfoUpdateFailure(ConsentError error);
}
