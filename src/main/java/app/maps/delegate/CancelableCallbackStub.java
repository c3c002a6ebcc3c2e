/*
 * Receiving side of the callback: subclasses implement onFinish and onCancel, and each incoming
 * transaction code is routed to one of them.
 */
package app.maps.delegate;

import android.os.Parcel;

import d3.b_2;

public abstract class CancelableCallbackStub extends b_2 implements CancelableCallback {
    /** Dispatches incoming transactions: code 1 calls onCancel, code 2 calls onFinish. */
    @Override
    protected final boolean o(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            if (code != 2) {
                return false;
            }
            onFinish();
        } else {
            onCancel();
        }
        // Reached only after code 1 or 2 has been handled; any other code already returned false.
        reply.writeNoException();
        return true;
    }

    public CancelableCallbackStub() {
        super("com.google.android.gms.maps.internal.ICancelableCallback");
    }
}
