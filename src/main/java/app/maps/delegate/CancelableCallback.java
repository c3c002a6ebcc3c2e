/*
 * Callback with two no-argument notices, finish and cancel, as an IInterface.
 */
package app.maps.delegate;

import android.os.IInterface;

public interface CancelableCallback extends IInterface {
    void onFinish();

    void onCancel();
}
