/*
 * Fetches a projection value over Binder. T0 sends the Parcel from s() under code 3, then passes
 * the reply and f_2.CREATOR to c_2.c before recycling the reply.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import d3.c_2;
import i3.f_2;

/** Binder proxy that forwards projection calls by transaction code. */
public final class ProjectionProxy extends d3.a_2 implements h3.f_2 {
    @Override
    public final f_2 T0() throws RemoteException {
        Parcel reply = o(3, s());
        f_2 result = c_2.c(reply, f_2.CREATOR);
        reply.recycle();
        return result;
    }

    ProjectionProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IProjectionDelegate");
    }
}
