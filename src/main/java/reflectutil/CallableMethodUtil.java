/*
 * Resolves a FunctionRef to the java.lang.reflect.Method behind it through Kotlin reflection
 * internals, returning null when there is no callable implementation or no caller.
 */
package reflectutil;

import app.reflect.FunctionRef;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import kotlin.reflect.jvm.internal.KCallableImpl;
import kotlin.reflect.jvm.internal.UtilKt;
import kotlin.reflect.jvm.internal.calls.Caller;

public abstract class CallableMethodUtil {

	public static final Method getJavaMethod(final FunctionRef callable) {
		Member element;
		KCallableImpl kCallableImpl = UtilKt.asKCallableImpl(callable);
		Method method = null;
		if (kCallableImpl != null) {
			Caller caller = kCallableImpl.getCaller();
			if (caller != null) {
				element = caller.getMember();
			} else {
				element = null;
			}
            // Constructors and fields are Members too, so for them the result stays null.
            if (element instanceof Method) {
				method = (Method) element;
            }
        }
		return method;
	}

}
