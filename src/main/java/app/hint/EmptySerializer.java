/*
 * A JsonDecoderBase subclass that adds nothing, shared through one INSTANCE.
 */
package app.hint;

import app.serial.support.JsonDecoderBase;

public final class EmptySerializer extends JsonDecoderBase {
   public static final EmptySerializer INSTANCE = new EmptySerializer();
}
