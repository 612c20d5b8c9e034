/*
 * Immutable pair of a numeric error code and its message.
 */
package consent;

public final class ConsentError {
	public final int code;
	public final String message;

	public ConsentError(int code_, String message_) {
		super();
		code = code_;
		message = message_;
	}

}
