/*
 * Exposes one shared instance of the JSON decoder base, adding nothing.
 */
package app.hint;

import app.serial.support.JsonDecoderBase;

public final class NullSerializer extends JsonDecoderBase {
    public static final NullSerializer INSTANCE = new NullSerializer();
}
