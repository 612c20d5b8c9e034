/*
 * Base for turning an input into a launch Intent and a result code plus returned Intent into an
 * output; subclasses may override getSynchronousResult, which returns null here.
 */
package app.intent;

import app.core.MultiAdapter;

import android.content.Intent;

import androidx.fragment.app.F_2;

public abstract class IntentContract {
    public abstract Intent createIntent(Object obj);

    public abstract Object parseResult(int i, Intent intent);

    public MultiAdapter getSynchronousResult(F_2 host, Object input) {
        return null;
    }
}
