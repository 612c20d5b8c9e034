/*
 * One shared JsonDecoderBase instance, used as the default anchor for AnimSpec and OvalButton
 * layouts.
 */
package app.hint;

import app.serial.support.JsonDecoderBase;

public final class DefaultLayoutParams extends JsonDecoderBase {
   public static final DefaultLayoutParams INSTANCE = new DefaultLayoutParams();
}
