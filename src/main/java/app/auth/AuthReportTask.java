package app.auth;

import android.net.Uri;
import android.os.AsyncTask;

import app.data.HttpClient;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.TaskHelperFragment;

/**
 * A {@code AuthReportTask} sends a notification of a user initiated auth
 * session to the MFR server.
 */
public class AuthReportTask extends AsyncTask<Void, Void, Integer> {

    /* The auth data describing the auth outcome. */
    private final AuthData authData;

    /* If set to true the user is logged in, else logged out */
    private final boolean loggedIn;

    /**
     * The url of the report end point.
     */
    private final Uri endPoint;

    /**
     * The callback to return the result.
     */
    private final TaskHelperFragment target;

    /**
     * The key identifying the callback owner.
     */
    private final TaskHelperFragment.TaskClientId targetKey;

    /**
     * The request code to deliver with the completion signal.
     */
    private final int requestCode;

    /**
     * The hosting application.
     */
    private final MfrApplication app;

    /**
     * Initializes the tracker with a specified auth data and login state. It
     * also sets the supplied target arguments as a return call
     * when the request completes.
     *
     * @param authData      The authorization data details.
     * @param loggedIn      If set to true the user is logged in.
     * @param requestCode   The response request code.
     * @param target        The target to deliver the result of the request.
     * @param targetKey     The target key identifying the completion delegate.
     */
    public AuthReportTask(AuthData authData, boolean loggedIn,
                          int requestCode, TaskHelperFragment target,
                          TaskHelperFragment.TaskClientId targetKey) {
        this.authData = authData;
        this.loggedIn = loggedIn;
        this.app = MfrApplication.getInstance();
        // The endpoint is chosen once at construction from the login flag and resolved against the
        // server base URL.
        this.endPoint =
                Uri.parse(
                        app.getString(loggedIn ? StringIds.authLoginReportUrl :
                                        StringIds.authLogoutReportUrl,
                                app.getServerBaseUrl()));
        this.requestCode = requestCode;
        this.target = target;
        this.targetKey = targetKey;
    }

    /**
     * Performs the http request.
     *
     * @return The response status code, or 0 if it was negative.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        String json = authData.toJsonString();

        CompanyHttpClient client = app.getStorage();

        HttpClient httpClient = new HttpClient(client);
        HttpClient.HttpRequest request = httpClient.createRequest(endPoint, json);
        httpClient.execute(request);

        int status = request.getStatusCode();
        // In auth debug mode the tester may replace the real status.
        status = ConnectivityTester.ENABLED ?
                ConnectivityTester.fetchStatus(ConnectivityTester.ServerType.MFR_SERVER, status, this) :
                status;


        // Negative statuses, meaning no response, become 0 so callers can treat 0 as a connection
        // failure.
        return status < 0 ? 0 : status;
    }

    /**
     * Forwards the completion request code and performs the trigger callback,
     * if it was assigned during the task creation.
     */
    @Override
    protected void onPostExecute(Integer responseCode) {
        // A successful response is delivered as -1 so the fragment sees success; a failed one
        // carries its status, or 0 when there was no connection.
        int delegateResponseCode = HttpClient.isSuccess(responseCode)? -1 : responseCode;

        if (target != null)
            target.deliverResult(targetKey, requestCode, delegateResponseCode, null);
    }
}
