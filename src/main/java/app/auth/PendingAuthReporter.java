package app.auth;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import tasks.DependentTask;
import tasks.TaskInput;
import se.evrivik.lib.menu.DialogPrefs;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.SharedHelper;

/**
 * Startup task that sends auth reports for all auth data in the auth data
 * repository.
 */
public class PendingAuthReporter
        extends DependentTask {
    /**
     * The hosting application context object.
     */
    private final Context context;

    public PendingAuthReporter(Context context) {
        this.context = context;
        // Runs only after DialogPrefs is ready, through the DependentTask inputs.
        setInputs(new TaskInput[]{DialogPrefs.getInstance()});
        addDependent(SharedHelper.getInstance());
    }

    /**
     * Starts the report task. The task will notify this task on completion of
     * all the supplied reports.
     *
     * @param items The list of reports to send.
     */
    private void sendReports(final ArrayList<AuthData> items) {
        AsyncTask<AuthData, Void, Void> reportSender = new AsyncTask<AuthData, Void, Void>() {
            @Override
            protected Void doInBackground(AuthData... authDataArray) {
                for (AuthData authData : authDataArray) {
                    // Each report is sent as a login with no target, so there is no result
                    // callback, and requests run one after another on this background thread.
                    AuthReportTask reportTask =
                            new AuthReportTask(authData, true, -1, null,
                                    null);
                    reportTask.doInBackground();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The task is marked finished only after every report has been attempted.
                complete();
            }
        };

        reportSender.execute(items.toArray(new AuthData[items.size()]));
    }

    /**
     * Reloads the auth data and sends a report for every stored item.
     */
    @Override
    public void execute() {
        ArrayList<AuthData> items = new ArrayList<AuthData>();
        AuthManager authManager = MfrApplication.getInstance().getNetworkClient();
        // Reloads first so the reports reflect the persistent store.
        authManager.reload();

        for (String storageId : CredentialStore.listAuthKeys(context)) {
            AuthData authData = authManager.getAuthData(storageId);
            // An id whose data failed to load adds null, which makes the report task throw when it
            // serializes the data.
            items.add(authData);
        }

        sendReports(items);
    }
}
