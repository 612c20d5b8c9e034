/*
 * Client-side Binder proxy that calls a remote install referrer service: it sends one Bundle as
 * transaction 1 and reads an optional Bundle back. The request parcel holds the interface token, a
 * presence flag and the bundle. The reply holds an exception slot, then a presence flag and the
 * bundle.
 */
package installreferrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public final class InstallReferrerServiceProxy implements InstallReferrerService, IInterface {
    public final IBinder remote;

    public InstallReferrerServiceProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * The bundle must be non-null because writeToParcel is called on it directly. The request
     * parcel is always recycled in finally. The reply is recycled before a failure is rethrown, or
     * after the result has been read.
     */
    public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        int ignored = e0.a_2.a;
        // Marks the bundle argument as present.
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        // A presence flag of 0 yields null; any other value reads a Bundle from the rest of the
        // reply.
        Bundle result = reply.readInt() == 0 ? null : creator.createFromParcel(reply);
        reply.recycle();
        return result;
    }
}
