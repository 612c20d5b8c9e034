// Not compiled: the library pieces R8 had merged into DeferredAction2 (decompiled): kinds 1 and 2 are
// androidx.activity's ActivityResultRegistry dispatch (deliver a result to its registered callback, or
// keep it; report an IntentSender failure as a RESULT_CANCELED intent; androidx.activity.d_2 is
// ComponentActivity's registry, Z0.c_2 its SynchronousResult), kind 3 is appcompat's setTypeface
// runnable. Nothing in the app builds those kinds. Moved here verbatim: the imports they used, their
// branches and their constructors.
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.widget.TextView;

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
