/*
 * Adapts a function to java.util.function.Predicate by invoking it on the tested object and
 * unboxing the Boolean it returns.
 */
package app.render;

import app.game.SceneSelector;

import java.util.function.Predicate;
import kotlin.jvm.functions.Function1;

public final class FunctionPredicate implements Predicate {
	public final int kind;
	public final Function1 function;

	public FunctionPredicate(int kind, Function1 function) {
		this.kind = kind;
		this.function = function;
	}

	@Override  // java.util.function.Predicate
	public boolean test(Object obj) {
		// Both kind branches cast the function to SceneSelector, so any other function type, or a
		// non-Boolean result, throws ClassCastException.
		switch (this.kind) {
			case 0:
				return ((Boolean) ((SceneSelector) this.function).invoke(obj)).booleanValue();
			default:
				return ((Boolean) ((SceneSelector) this.function).invoke(obj)).booleanValue();
		}
	}

}
