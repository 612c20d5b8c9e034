// Not compiled: dead library pieces (no caller in the app) that R8 had merged into ProfileInstallCallback;
// they are decompiled copies of library internals the build does not have. Moved here verbatim, in their
// original order: androidx profileinstaller result/diagnostic logging, okio ByteString.decodeHex/encodeUtf8,
// a lifecycle ViewModelProvider.Factory (fragment's FragmentManagerViewModel), Apache HttpClient cookie
// attribute handlers (path/domain/commenturl) and their rule chain, appcompat MenuPresenter.Callback no-ops.
package app.profile;

import ui.OkButton;

import io.Simulator;

import popup.DispatchCallback;

import draw.DrawOrderUtils;

import color.ColorMatrices;

import filter.FilterDelegate;

import app.cookie.CookiePolicy;

import cache.CacheListener;
import app.cache.Describable;

import codec.HexChars;

import android.util.Log;

import androidx.fragment.app.FragmentManagerViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import rules.IntegerRule;
import rules.RuleChain;
import rules.RuleNames;
import rules.ValueRule;

import popup.MenuCallback;
import popup.ViewHolder;

import model.BasicViewModel;

import observe.Observer;

import stream.Reader;
import stream.Sink;

import app.util3.Helpers;

import text.Charsets;

import java.io.Serializable;

/**
 * One class answers many unrelated interfaces, and viewType picks the branch in the constructor,
 * create, getLabel and finalize.
 */
public class ProfileInstallCallback implements Callback, OkButton, DispatchCallback, ViewModelProvider.Factory, DrawOrderUtils,
        FilterDelegate, Observer, Sink, ColorMatrices, Reader, Describable, CacheListener, MenuCallback {
    /**
     * Being volatile, a write to this field is seen by every thread that reads it afterward.
     */
    public static volatile ProfileInstallCallback sInstance;
    public static ProfileInstallCallback sPending;
    public final int viewType;

    /**
     * This form only records viewType, so the instances built inside the rule chain below do no
     * construction work of their own.
     */
    public ProfileInstallCallback(int p, boolean b) {
        viewType = p;
    }

    /**
     * Type 26 builds a ten-element rule chain and any other type builds a CookiePolicy; the object
     * built in either branch is dropped once the constructor returns.
     */
    public ProfileInstallCallback(int p) {
        viewType = p;
        switch (p) {
            case 26: {
                // The chain is built only for its construction; it is not kept.
                Describable[] rules = {new CookiePolicy(27, false), new IntegerRule(20, false),
                        new ProfileInstallCallback(25, false), new CookiePolicy(26, false), new ValueRule(2),
                        new ValueRule(3), new ValueRule(0), new ValueRule(RuleNames.DEFAULTS),
                        new ProfileInstallCallback(24, false), new CookiePolicy(25, false)};
                new RuleChain(rules, 1);
                return;
            }
            default: {
                new CookiePolicy(null, false);
                return;
            }
        }
    }

    /**
     * An odd length is rejected before any decoding. Each pair of characters makes one byte, high
     * digit shifted left four bits plus low digit: if digitValue gives 1 and 15, the byte is 16 +
     * 15 = 31. Sums above 127 wrap in the byte cast, so 255 is stored as -1.
     */
    public static Simulator decodeHex(String s) {
        if (s.length() % 2 != 0) {
            String message = "Unexpected hex string: ".concat(s);
            throw new IllegalArgumentException(message.toString());
        }
        int size = s.length() / 2;
        byte[] bytes = new byte[size];
        for (int index = 0; index < size; index++) {
            int charIndex = index * 2;
            int high = HexChars.digitValue(s.charAt(charIndex)) << 4;
            bytes[index] = (byte) (HexChars.digitValue(s.charAt(charIndex + 1)) + high);
        }
        return new Simulator(bytes);
    }

    /**
     * The original text is kept on the result as utf8 beside its encoded bytes.
     */
    public static Simulator encodeUtf8(String text) {
        Simulator result = new Simulator(text.getBytes(Charsets.charset));
        result.utf8 = text;
        return result;
    }

    @Override
    public void onResult(int profileInstallResult, Serializable serializableResult) {
        String resultCodeString;

        // Codes 1 to 8, 10 and 11 get a name; 9 and any other code get the empty string.
        switch (profileInstallResult) {
            case 1:
                resultCodeString = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultCodeString = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultCodeString = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultCodeString = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultCodeString = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultCodeString = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultCodeString = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultCodeString = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultCodeString = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultCodeString = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                resultCodeString = "";
        }

        // For codes 6, 7 and 8 the second argument is cast to Throwable and logged as an error, so
        // callers must pass a Throwable or null with those codes or get a ClassCastException;
        // every other code logs only its name at debug level.
        if (
                profileInstallResult == 6 ||
                        profileInstallResult == 7 ||
                        profileInstallResult == 8
        ) {
            Log.e("ProfileInstaller", resultCodeString, (Throwable) serializableResult);
        } else {
            Log.d("ProfileInstaller", resultCodeString);
        }
    }

    @Override
    public boolean onOpenSubMenu(ViewHolder m_) {
        return false;
    }

    @Override
    public void onCloseMenu(ViewHolder m_, boolean b) {

    }

    /**
     * Every value passes.
     */
    @Override
    public boolean validate(Object value) {
        return true;
    }

    /**
     * The requested class is not consulted: type 7 yields a BasicViewModel, and every other type
     * yields a FragmentManagerViewModel built with true.
     */
    @Override
    public ViewModel create(Class modelClass) {
        switch (viewType) {
            case 7:

                return new BasicViewModel();
            default:
                return new FragmentManagerViewModel(true);

        }
    }

    /**
     * Callers get null and must handle it.
     */
    @Override
    public Helpers helpers() {
        return null;
    }

    /**
     * Types 20, 23 and 24 give "path", "domain" and "commenturl", and any other type falls back to
     * "domain"; in the chain built for type 26, the instance of type 25 reports "domain" and the
     * one of type 24 reports "commenturl".
     */
    @Override
    public String getLabel() {
        String str = "";
        switch (viewType) {
            case 20: {
                str = "path";
                break;
            }
            case 23: {
                str = "domain";
                break;
            }
            case 24: {
                str = "commenturl";
                break;
            }
            default: {
                str = "domain";
            }
        }
        return str;
    }

    @Override
    public void reset() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Each call ends in a NullPointerException, because throwing null raises one.
     */
    @Override
    public void shutdown() {
        throw null;
    }

    /**
     * For type 19 the NullPointerException still lets super.finalize run in the finally block
     * before it propagates; other types just call super.finalize. Any Throwable caught is passed
     * on unchanged through rethrow.
     */
    @Override
    public void finalize() {
        try {
            switch (viewType) {
                case 19: {
                    try {
                        throw null;
                    } finally {
                        super.finalize();
                    }
                }
                default: {
                    super.finalize();
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at run time, so the original Throwable is thrown unchanged without
     * being wrapped; the RuntimeException return type lets callers write "throw rethrow(x)", so
     * the compiler sees that the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
