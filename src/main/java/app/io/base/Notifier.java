/*
 * Callback interface that takes a data object and a message string.
 */
package app.io.base;

public interface Notifier
{
   public void accept(Object data, String msg);
}
