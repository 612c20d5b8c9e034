/*
 * A drawable kind that adds nothing to CanvasDrawable.
 */
package app.hint;

public interface Decoration extends CanvasDrawable {}
