/*
 * Holds the shared default Charset, which is read once from H2.b_2.b.
 */
package app.io.base;

import java.nio.charset.Charset;

public abstract class TextDefaults
{
   public static final Charset DEFAULT_CHARSET = H2.b_2.b;

   static
   {
      Charset fallback = H2.b_2.a;
   }
}
