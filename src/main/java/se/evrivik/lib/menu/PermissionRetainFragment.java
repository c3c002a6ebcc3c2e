package se.evrivik.lib.menu;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Controller and retain instance fragment for handling permission requests.
 */
public class PermissionRetainFragment extends BasePermissionFragment {

    /**
     * Internal permission request state.
     */
    private class PermissionRequest {

        private final PermissionCallback callback;

        private final String[] permissions;

        private final boolean showRationale;

        private final int requestCode;

        private final boolean forceRetry;

        /**
         * New pending request.
         *
         * @param permissions Requested permissions.
         * @param forceRetry if {@code true} ALWAYS call the listener even if the request is denied.
         * @param showRationale Show rationale dialog.
         * @param requestCode The request code passed in requestPermissions(android.app.Activity,
         * String[], int).
         * @param callback Callback to be triggered.
         */
        PermissionRequest(final String[] permissions, final boolean forceRetry, final boolean showRationale, final int requestCode, PermissionCallback callback) {
            this.permissions = permissions;
            this.showRationale = showRationale;
            this.requestCode = requestCode;
            this.callback = callback;
            this.forceRetry = forceRetry;
        }

    }

    /**
     * Static lock for synchronizing event callbacks that trigger other permission requests.
     */
    private static final Object lock = new Object();

    /**
     * Static queue for storing all pending permission requests so that they are handled one at
     * a time.
     */
    private static final Queue<PermissionRequest> pendingRequests = new ConcurrentLinkedQueue<>();

    /**
     * Static reference to the current processing request. ({@code null} will cause the next request
     * in the queue to be received.)
     */
    private static PermissionRequest currentRequest = null;

    /**
     * Set once the fragment has been created; requests are only dispatched after that.
     */
    private boolean created;

    /**
     * Attach the fragment to the supplied permission owner.
     *
     * @param fragmentManager Owner and source for retain fragment.
     * @return Retain instance fragment.
     */
    public static PermissionRetainFragment attach(final FragmentManager fragmentManager) {
        // Looked up by tag, so each fragment manager holds at most one instance.
        PermissionRetainFragment retainFragment = (PermissionRetainFragment) fragmentManager.findFragmentByTag("RetainedPermissionFragment");
        if (retainFragment == null) {
            retainFragment = new PermissionRetainFragment();
            retainFragment.setRetainInstance(true);
            fragmentManager.beginTransaction().add(retainFragment, "RetainedPermissionFragment").commit();
        }
        return retainFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onResume triggers dispatching, so requests queued earlier are sent from
        // there.
        created = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dispatch requests that were queued before the fragment was ready.
        dispatchNext();
    }

    /**
     * Request status for a single requested permission.
     *
     * <p>This method can be called multiple times to enqueue several permission requests since a user
     * might want to have several dialogs updated at the same time.</p>
     *
     * @param permission Name of permission to check.
     * @param forceRetry if {@code true} ALWAYS call the listener even if the request is denied.
     * @param showRationale if {@code true} show a rationale dialog for the requested permission.
     * @param requestCode The request code passed in requestPermissions(android.app.Activity,
     * String[], int).
     * @param callback The callback in which the results will be reported.
     */
    public final void requestPermission(final String permission, final boolean forceRetry, final boolean showRationale, final int requestCode, final PermissionCallback callback) {
        requestPermissions(new String[]{permission}, forceRetry, showRationale, requestCode, callback);
    }

    /**
     * Request status for two or more permissions. The request is added to the static request
     * queue, which is then processed if it is available.
     *
     * <p>This method can be called multiple times to enqueue several permission requests since a user
     * might want to have several dialogs updated at the same time.</p>
     *
     * @param permissions The permissions to request.
     * @param forceRetry if {@code true} ALWAYS call the listener even if the request is denied.
     * @param showRationale if {@code true} show a rationale dialog for the requested permission.
     * @param requestCode The request code passed in requestPermissions(android.app.Activity,
     * String[], int).
     * @param callback The callback in which the results will be reported.
     */
    public final void requestPermissions(final String[] permissions, final boolean forceRetry, final boolean showRationale, final int requestCode, final PermissionCallback callback) {
        // The request is queued before dispatching. A request made before creation waits in the
        // static queue.
        pendingRequests.add(new PermissionRequest(permissions, forceRetry, showRationale, requestCode, callback));
        dispatchNext();
    }

    /**
     * Trigger the next request in the queue.
     */
    private void dispatchNext() {
        // Until the fragment is created, requests stay in the queue.
        if (!created) {
            // Not created yet; the queue is processed later.
            return;
        }

        final PermissionRequest permissionRequest;

        synchronized (lock) {
            // Only one request is in flight at a time. currentRequest is cleared in
            // onPermissionsResult.
            if (currentRequest != null) {
                // The queue is already being handled by the callbacks.
                return;
            }

            // Load the queued permission request and save as the current request.
            permissionRequest = pendingRequests.poll();
            // Polling and setting currentRequest happen under one lock, so two concurrent calls
            // cannot both take a request.
            currentRequest = permissionRequest;
        }


        // An empty queue leaves currentRequest null, so the next enqueued request is dispatched
        // immediately.
        if (permissionRequest == null) {
            // No more requests in queue.
            return;
        }

        // Call the request permission dialog of the parent class. This class overrides the
        // callbacks.
        super.requestPermissionsWithOptions(
                permissionRequest.permissions,
                permissionRequest.showRationale,
                permissionRequest.forceRetry,
                permissionRequest.requestCode);
    }

    /**
     * No-op permission callback for instantiating a PermissionCallback that ignores all events.
     */
    public static class NoOpPermissionCallback implements PermissionCallback {

        /**
         * Every event is ignored, for callers that do not care about the outcome.
         */
        @Override
        public void onRequestPermissionsResult(final Map<String, Boolean> permissions, final int requestCode) {

        }

        @Override
        public void onPermissionRationale(final int requestCode, final PermissionDelegate.DialogConfig config) {

        }

        @Override
        public void onPermissionError(final int requestCode, final PermissionDelegate.DialogConfig config) {

        }
    }

    /**
     * The interface for receiving permission request outcomes.
     */
    public interface PermissionCallback {

        /**
         * Called when the permission request has been responded to.
         *
         * @param permissions Map of requested permissions and grant state.
         * @param requestCode Request ID
         */
        void onRequestPermissionsResult(final Map<String, Boolean> permissions, final int requestCode);

        /**
         * Called with the configuration of the rationale dialog.
         *
         * @param requestCode Request ID
         * @param config The configuration used for the dialog.
         */
        void onPermissionRationale(final int requestCode, final PermissionDelegate.DialogConfig config);

        /**
         * Called with the configuration of the error dialog.
         *
         * @param requestCode Request ID
         * @param config The configuration used for the dialog.
         */
        void onPermissionError(final int requestCode, final PermissionDelegate.DialogConfig config);
    }

    @Override
    public void onPermissionsResult(final Map<String, Boolean> permissions, int requestCode) {
        final PermissionCallback currentCallback;

        synchronized (lock) {
            // Cleared before the callback runs, so a callback that enqueues a new request can have
            // it dispatched.
            currentCallback = currentRequest != null ? currentRequest.callback : null;
            currentRequest = null;
        }

        // Propagate statuses to the fragment callback.
        if (currentCallback != null) {
            // Runs outside the lock, so callback code never runs while the lock is held.
            currentCallback.onRequestPermissionsResult(permissions, requestCode);
        }

        // Start the next permission request if there are more requests in the queue.
        dispatchNext();
    }

    @Override
    public void configureSettingsDialog(int requestCode, final PermissionDelegate.DialogConfig config) {
        final PermissionCallback currentCallback;

        synchronized (lock) {
            // Read without clearing. The request stays current until its result arrives.
            currentCallback = currentRequest != null ? currentRequest.callback : null;
        }

        if (currentCallback != null) {
            currentCallback.onPermissionError(requestCode, config);
        }
    }

    @Override
    public void configureRationaleDialog(int requestCode, final PermissionDelegate.DialogConfig config) {
        final PermissionCallback currentCallback;

        synchronized (lock) {
            currentCallback = currentRequest != null ? currentRequest.callback : null;
        }

        if (currentCallback != null) {
            currentCallback.onPermissionRationale(requestCode, config);
        }
    }
}
