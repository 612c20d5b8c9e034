/*
 * Immutable holder of one float value fixed at construction.
 */
package app.hint;

public final class SizeHolder {
   public final float value;

   public SizeHolder(float value) {
      this.value = value;
   }
}
