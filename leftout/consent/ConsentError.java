// Not compiled: decompiled copy of Google UMP's public consent API (renamed into package consent); the app calls the real com.google.android.ump names (stand-in in stubs/), so this copy is dead. Moved here verbatim.
package consent;

/**
 * Immutable code and message pair passed to the failure listeners.
 */
public final class ConsentError {
	public final int code;
	public final String message;

	public ConsentError(int code_, String message_) {
		super();
		code = code_;
		message = message_;
	}

}
