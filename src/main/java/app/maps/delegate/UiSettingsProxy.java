/*
 * Sets two boolean UI options over Binder. Y uses code 3 and c1 uses code 1. Each passes its flag
 * and the Parcel from s() to c_2.b, then hands that Parcel to z.
 */
package app.maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import d3.c_2;

/** Binder proxy that forwards UI settings calls by transaction code. */
public final class UiSettingsProxy extends d3.a_2 implements h3.g_2 {
    @Override
    public final void Y(boolean enabled) throws RemoteException {
        Parcel data = s();
        c_2.b(data, enabled);
        // No reply is read here, since the method returns nothing.
        z(3, data);
    }

    @Override
    public final void c1(boolean enabled) throws RemoteException {
        Parcel data = s();
        c_2.b(data, enabled);
        z(1, data);
    }

    UiSettingsProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }
}
