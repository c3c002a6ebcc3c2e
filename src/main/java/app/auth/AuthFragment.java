package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.log.Logger;
import app.support.ConnectivityMonitor;
import app.support.RequestCodeRegistry;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.TaskHelperFragment;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

/**
 * Abstract superclass for fragments that implement authorization UI.
 *
 * <p>A subclass instance should define an extending class for
 * <ol>
 *     <li>{@link #getLayoutId()}</li>
 *     <li>{@link #getTitleText()}</li>
 *     <li>{@link #getDefaultColorId()}</li>
 *     <li>{@link #getErrorColorId()}</li>
 * </ol>
 *
 * @param <T> The different type of authentication plugin used to implement
 *            an instance of class.
 */
public abstract class AuthFragment<T extends AuthPlugin> extends PluginFragmentBase<T> {
    /**
     * Request code for requests sent to the auth server to post the
     * result of a user initiated auth session.
     */
    private static final int authReportRequestCode =
            RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.auth.AuthFragment.AuthReport");

    /**
     * Request code for requests sent to the MFR server that reloads the
     * plugins list.
     */
    private static final int reloadPluginsRequestCode =
            RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.auth.AuthFragment.ReloadPlugins");

    /**
     * The progress indicator view.
     */
    private View progressBar;

    /**
     * Displays the state of the authorization process.
     */
    private TextView statusText;

    /**
     * Keeps track of the error state of the status message. This is used to
     * persist the error color.
     */
    private boolean displaysError;

    /**
     * If set to true field may be updated, else the values are considered
     * fixed.
     */
    private boolean fieldsEnabled = true;

    /**
     * The authorization data.
     */
    protected AuthData authData;

    /**
     * The authentication result.
     */
    protected AuthResult authResult;

    /**
     * Provides the connectivity state.
     */
    private ConnectivityMonitor credentialPolicy;

    /**
     * The id of the authentication plugin executing the authentication.
     */
    protected String pluginId;

    /**
     * The title string of the UI.
     */
    private String title;

    /**
     * Callback target for report calls.
     */
    protected TaskHelperFragment.TaskClientId reportCallback;

    /**
     * Closes the fragment and passes the result of the auth flow to the
     * auth manager.
     *
     * @param result   The determined authorization result.
     * @param authData The authorization data details.
     */
    private void deliverResult(AuthResult result, AuthData authData) {
        // The fragment is closed before the manager is notified, so handlers run after the report
        // handler has been detached.
        exitFragment();

        if (ConnectivityTester.ENABLED)
            Logger.debug("Auth complete - " + result + ", plugin: "
                    + (authData != null ? authData.getPluginId() : null));

        getAuthManager().notifyResult(authData, result);
    }

    /**
     * Updates the status view color to reflect the current error state.
     */
    private void updateStatusColor() {
        // The color follows displaysError, so after a restore it matches the last message shown.
        int defaultId = displaysError ? getErrorColorId() : getDefaultColorId();
        statusText.setTextColor(getResources().getColor(defaultId));
    }

    /**
     * Hides the progress and delivers the current result and auth data.
     */
    protected void completeAuth() {
        hideProgress();
        deliverResult(authResult, authData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        bindTitle(view, ViewIds.title);
        bindViews(view);
        return view;
    }

    /**
     * Sends an authentication report for the current result and auth data.
     */
    protected void sendAuthReport() {
        if (ConnectivityTester.ENABLED)
            Logger.debug("Sending auth report - " + authResult + ", plugin: "
                    + (authData != null ? authData.getPluginId() : null));

        // Any result other than LOGGED_IN is reported as a logout to the logout endpoint.
        AsyncTask<Void, Void, Integer> reportTask =
                new AuthReportTask(authData,
                        authResult == AuthResult.LOGGED_IN,
                        authReportRequestCode,
                        getNavigationConfig(), reportCallback);
        // The outcome comes back through the task helper under authReportRequestCode and is
        // handled in onActivityResult.
        reportTask.execute(new Void[0]);
    }

    protected void bindViews(View view) {
        progressBar = view.findViewById(ViewIds.progressBar);
        statusText = (TextView) view.findViewById(ViewIds.statusText);
        if (statusText != null) {
            // Keeps the status text across configuration changes; the matching color is restored
            // from displaysError in onViewCreated.
            statusText.setFreezesText(true);
            updateStatusColor();
        }
    }

    /**
     * Assigns the title string to the fragment title screen TextView.
     */
    protected void bindTitle(View view, int viewId) {
        TextView textView = (TextView) view.findViewById(viewId);
        // Uses the title cached in onCreate, so getTitleText must be usable before the view
        // exists.
        textView.setText(title);
    }

    protected abstract int getLayoutId();

    protected abstract String getTitleText();

    protected abstract int getErrorColorId();

    protected abstract int getDefaultColorId();

    /**
     * Displays an error message.
     */
    protected void showError(String message) {
        if (statusText != null) {
            displaysError = true;
            statusText.setText(message);
            updateStatusColor();
        }
    }

    /**
     * Displays a status message.
     */
    protected void showStatus(String message) {
        if (statusText != null) {
            displaysError = false;
            statusText.setText(message);
            updateStatusColor();
        }
    }

    /**
     * Displays a busy state.
     *
     * @param message The message string.
     */
    protected void showBusy(String message) {
        // Busy state shows progress, clears any error color and disables input; hideProgress
        // undoes the progress and input parts.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        showStatus(message);
        setFieldsEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching while paused and reattaching on resume keeps report results from reaching the
        // fragment when it cannot handle them.
        getNavigationConfig().detachFragment(this, reportCallback);
    }

    /**
     * Updates the authorization result, then stores if {@code updateStore}
     * is set to true.
     *
     * @param result       The determined authorization result.
     * @param authData     The authorization data details.
     * @param updateStore  If set to true the authorization result is
     *                     passed to the auth manager.
     */
    protected void storeResult(AuthResult result, AuthData authData,
                               boolean updateStore) {
        authResult = result;
        this.authData = authData;

        // When updateStore is false, only the fragment's copy changes and the manager's stored
        // data is left as it was.
        if (updateStore)
            getAuthManager().updateAuthorization(authData, result);
    }

    @Override
    public void onResume() {
        super.onResume();
        getNavigationConfig().attachFragment(this, reportCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The client id is saved so onCreate can recreate the same id and still receive results
        // from a report started before recreation.
        getNavigationConfig().writeClientId(outState, reportCallback);

        // The enum name is saved and read back with valueOf, so renaming an AuthResult constant
        // breaks restoring older saved state.
        if (authResult != null)
            outState.putString("se.evrivik.lib.mfr.auth.StateKeyAuthResult", authResult.name());

        if (authData != null)
            authData.writeToBundle(outState);

        outState.putBoolean("se.evrivik.lib.mfr.auth.StateKeyFieldsEnabled", fieldsEnabled);

        // Records whether progress was visible so the busy state can be restored after recreation.
        outState.putBoolean("se.evrivik.lib.mfr.auth.StateKeyActivityBarVisible",
                progressBar != null &&
                        progressBar.getVisibility() ==
                                View.VISIBLE);

        outState.putBoolean("se.evrivik.lib.mfr.auth.StateKeyDisplaysError", displaysError);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore happens here, after onCreateView has bound the views, because progressBar and
        // statusText are needed.
        if (savedInstanceState != null) {
            setFieldsEnabled(savedInstanceState.getBoolean(
                    "se.evrivik.lib.mfr.auth.StateKeyFieldsEnabled", true));
            boolean activityBarVisible = savedInstanceState.getBoolean(
                    "se.evrivik.lib.mfr.auth.StateKeyActivityBarVisible", false);
            if (progressBar != null)
                progressBar.setVisibility(
                        activityBarVisible ? View.VISIBLE : View.INVISIBLE);

            displaysError = savedInstanceState.getBoolean(
                    "se.evrivik.lib.mfr.auth.StateKeyDisplaysError", false);
            if (statusText != null)
                updateStatusColor();
        }
    }

    @Override
    protected void exitFragment() {
        super.exitFragment();
        detachReportHandler();
    }

    /**
     * Displays an error message and hides the progress indicator.
     */
    protected void failWithMessage(String message) {
        showError(message);
        hideProgress();
    }

    /**
     * Checks the connectivity state and dispatches it to the callback. In
     * auth debug mode the state is passed through the connectivity tester.
     *
     * @param serverType The type of server to check.
     * @param callback   The call to dispatch upon completion.
     */
    protected void runAuthFlow(ConnectivityTester.ServerType serverType,
                               ConnectivityTester.ConnectivityCallback callback) {
        // In auth debug mode the tester may alter the reported state before it reaches the
        // callback.
        boolean deviceOnline = credentialPolicy.computeOnlineState();
        if (ConnectivityTester.ENABLED)
            ConnectivityTester.reportConnectivity(serverType, deviceOnline,
                    this, callback);
        else
            callback.onConnectivity(deviceOnline);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A report counts as successful only on RESULT_OK; any other code is passed on as the
        // delegate code.
        if (requestCode == authReportRequestCode) {
            boolean success = resultCode == Activity.RESULT_OK;
            handleReportFailure(authResult, authData, success, resultCode);
            return;
        } else if (requestCode == reloadPluginsRequestCode) {
            onPluginsReloaded(resultCode == Activity.RESULT_OK);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AuthPlugin plugin = getPlugin();

        if (plugin != null)
            pluginId = plugin.getPluginId();

        title = getTitleText();
        credentialPolicy = MfrApplication.getInstance()
                .getConnectivity();

        // Must run before the saved-state branch so the id matches the one written in
        // onSaveInstanceState.
        reportCallback = getNavigationConfig().createClientId(savedInstanceState);

        // A fresh start defaults to CANCELLED, so leaving without a result reports a cancellation.
        // It also starts from the manager's stored data for this plugin, which may be null.
        if (savedInstanceState == null) {
            authResult = AuthResult.CANCELLED;
            authData = getAuthManager().getAuthData(pluginId);
        } else {
            if (savedInstanceState.containsKey("se.evrivik.lib.mfr.auth.StateKeyAuthResult"))
                authResult = AuthResult.valueOf(
                        savedInstanceState.getString("se.evrivik.lib.mfr.auth.StateKeyAuthResult"));

            // Null when the saved bundle had no auth data.
            authData = AuthData.fromBundle(savedInstanceState);
        }
    }

    /**
     * Hides the progress activity bar and re-enables the edit fields.
     */
    protected void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        setFieldsEnabled(true);
    }

    /**
     * Displays an error message if the report failed.
     *
     * @param result        The determined authorization result.
     * @param authData      The authorization data details.
     * @param success       If set to true the report post succeeded.
     * @param delegateCode  The response from the delegate.
     */
    protected void handleReportFailure(AuthResult result, AuthData authData,
                                       boolean success, int delegateCode) {
        if (!success) {
            String message;
            // A code of 0 means no HTTP status was received, because the report task maps negative
            // statuses to 0, so a connection error is shown instead of a status code.
            if (delegateCode == 0)
                message = getString(StringIds.authReportConnectionFailed);
            else if (result == AuthResult.LOGGED_IN)
                message = getString(StringIds.authLoginReportFailed, Integer.toString(delegateCode));
            else
                message = getString(StringIds.authLogoutReportFailed, Integer.toString(delegateCode));

            failWithMessage(message);
        }
    }

    /**
     * Cancels the authorization user session.
     */
    protected void cancelAuth() {
        if (ConnectivityTester.ENABLED)
            Logger.debug("Auth cancelled - " + authResult + ", plugin: "
                    + (authData != null ? authData.getPluginId() : null));

        deliverCancelled();
    }

    private void deliverCancelled() {
        // Uses fresh auth data holding only the plugin id, so the manager can find handlers
        // without receiving any partial credentials.
        deliverResult(AuthResult.CANCELLED, new AuthData(pluginId));
    }

    /**
     * Removes internal delegate call reports.
     */
    private void detachReportHandler() {
        getNavigationConfig().removeTaskResult(reportCallback);
    }

    /**
     * Returns the authorization manager.
     */
    private AuthManager getAuthManager() {
        // Casts the host application; this fails if the application is not an MfrApplication.
        return ((MfrApplication) getActivity().
                getApplication()).getNetworkClient();
    }

    /**
     * Called when the plugin list reload has finished.
     *
     * <p>The default action is complete a successful authentication.
     *
     * @param reloadSucceeded If the call succeeded or not.
     */
    protected void onPluginsReloaded(boolean reloadSucceeded) {
        completeAuth();
    }

    /**
     * Reloads the list of plugins from the MFR server.
     */
    protected void reloadPlugins() {
        new ReloadPluginsTask(reloadPluginsRequestCode, getNavigationConfig(), reportCallback).execute();
    }

    /**
     * Sets the internal field state. This will either enable or disable the
     * the fields for user data input.
     *
     * <p>This method must be implemented by a subclass in order to take
     * any action when the field are disabled.
     *
     * @param enabled If set to true the fields should be enabled.
     */
    protected void setFieldsEnabled(boolean enabled) {
        // Subclasses override this to enable or disable their input views; the flag itself is what
        // gets saved in the instance state.
        fieldsEnabled = enabled;
    }

    /**
     * Handles the user pressing the back arrow. This is default set to cancel
     * the authentication state.
     */
    @Override
    protected boolean onUpPressed() {
        cancelAuth();
        return true;
    }

    /**
     * Handles the user pressing the hard back button. This is default set to
     * cancel the authentication state.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onBackPressed() {
        cancelAuth();
        return true;
    }

    /**
     * Handles cancel actions. This is default set to cancel the
     * authentication.
     */
    protected void onCancelPressed() {
        cancelAuth();
    }

    /**
     * Checks the connectivity to the MFR server.
     */
    protected void runMfrServerAuth(ConnectivityTester.ConnectivityCallback callback) {
        runAuthFlow(ConnectivityTester.ServerType.MFR_SERVER, callback);
    }
}
