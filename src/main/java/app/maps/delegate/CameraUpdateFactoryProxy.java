/*
 * Camera update factory calls sent over Binder. Each method puts its arguments, in a fixed order,
 * into the Parcel from s(). It sends that Parcel with o() under its own transaction code: M0 1, t0
 * 2, L0 4, x0 8, X0 9, E 10. It then reads one strong binder from the reply, wraps it with
 * b_2.a_2.s, and recycles the reply. The constructor passes the IBinder and the
 * ICameraUpdateFactoryDelegate descriptor to the d3.a_2 constructor.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import d3.c_2;
import v2.b_2;

/** Binder proxy that forwards camera update factory calls by transaction code. */
public final class CameraUpdateFactoryProxy extends d3.a_2 implements h3.a_2 {
    @Override
    public final b_2 E(LatLngBounds latLngBounds, int value) throws RemoteException {
        Parcel data = s();
        // The bounds are written before the int, and the receiving side has to read them in that
        // same order.
        c_2.d(data, latLngBounds);
        data.writeInt(value);
        Parcel reply = o(10, data);
        // The result is taken from the reply before it is recycled, because a recycled Parcel must
        // not be read again.
        b_2 result = b_2.a_2.s(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final b_2 L0(float value) throws RemoteException {
        Parcel data = s();
        data.writeFloat(value);
        Parcel reply = o(4, data);
        b_2 result = b_2.a_2.s(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final b_2 M0() throws RemoteException {
        Parcel reply = o(1, s());
        b_2 result = b_2.a_2.s(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final b_2 X0(LatLng latLng, float value) throws RemoteException {
        Parcel data = s();
        // The LatLng goes in ahead of the float, matching the order the receiver reads.
        c_2.d(data, latLng);
        data.writeFloat(value);
        Parcel reply = o(9, data);
        b_2 result = b_2.a_2.s(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final b_2 t0() throws RemoteException {
        Parcel reply = o(2, s());
        b_2 result = b_2.a_2.s(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final b_2 x0(LatLng latLng) throws RemoteException {
        Parcel data = s();
        c_2.d(data, latLng);
        Parcel reply = o(8, data);
        b_2 result = b_2.a_2.s(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    CameraUpdateFactoryProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }
}
