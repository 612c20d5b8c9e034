/*
 * Abstract Binder base for the service side of InstallReferrerService; it holds only a transaction
 * code fixed at 0.
 */
package installreferrer;

import android.os.Binder;
import android.os.IInterface;

public abstract class InstallReferrerServiceStub extends Binder implements InstallReferrerService, IInterface {
    public static final int transactionCode;

    static {
        transactionCode = 0;
    }

}
