package app.game;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.widget.TextView;

import app.runtime.TaskHolder;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/**
 * Runnable with four kinds: 0 stops a sound stream, 1 delivers an activity result, 2 reports an
 * intent-sender failure, and 3 applies a typeface.
 */
public final class DeferredAction2 implements Runnable {
    public final int index;
    public final int kind;
    public final Object payload;
    public final Object target;

    public DeferredAction2(TaskHolder holder, SoundManager soundManager, TaskHolder sounds, int streamId) {
        this.kind = 0;
        this.payload = sounds;
        this.index = streamId;
        this.target = soundManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Object obj;
                try {
                    ((SoundPool) ((TaskHolder) this.payload).value).stop(this.index);
                    obj = Unit.INSTANCE;
                } catch (Throwable th) {
                    obj = ResultKt.createFailure(th);
                }
                Throwable error = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
                if (error != null) {
                    SoundManager soundManager = (SoundManager) this.target;
                    soundManager.app.post(new ConnectionTask(soundManager, error, 2));
                    return;
                }
                return;
            case 1:
                Object result = ((Z0.c_2) this.target).a;
                androidx.activity.result.g_2 registry = (androidx.activity.d_2) this.payload;
                int requestCode = this.index;
                String str = (String) registry.b.get(Integer.valueOf(requestCode));
                // A request code with no registered key drops the result.
                if (str != null) {
                    androidx.activity.result.e callbackAndContract = (androidx.activity.result.e) registry.f.get(str);
                    if (!(callbackAndContract == null || callbackAndContract.a == null)) {
                        // Delivery happens only when the key is removed from registry.e, so a
                        // second delivery for the same key is dropped.
                        if (registry.e.remove(str)) {
                            callbackAndContract.a.a(result);
                            return;
                        }
                        return;
                    }
                    // no callback registered yet: keep the result for later delivery
                    registry.h.remove(str);
                    registry.g.put(str, result);
                    return;
                }
                return;
            case 2:
                // The failure travels inside an intent with result code 0, which is
                // Activity.RESULT_CANCELED.
                Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.target);
                int code = this.index;
                ((androidx.activity.d_2) this.payload).a(code, 0, intent);
                return;
            default:
                Typeface typeface = (Typeface) this.payload;
                int style = this.index;
                ((TextView) this.target).setTypeface(typeface, style);
                return;
        }
    }

    /**
     * Kind 1 expects a result holder as obj, and kind 2 expects an
     * IntentSender.SendIntentException.
     */
    public DeferredAction2(androidx.activity.d_2 activity, int requestCode, Object obj, int kind) {
        this.kind = kind;
        this.payload = activity;
        this.index = requestCode;
        this.target = obj;
    }

    public DeferredAction2(TextView textView, Typeface typeface, int style) {
        this.kind = 3;
        this.target = textView;
        this.payload = typeface;
        this.index = style;
    }
}
