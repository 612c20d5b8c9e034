// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

/**
 * Signals a successful consent info update and carries no data.
 */
public interface ConsentInfoSuccessListener {
	void onConsentInfoUpdateSuccess();
}
