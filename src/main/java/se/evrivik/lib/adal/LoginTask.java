/*
 * Runs one interactive ADAL token request on a background thread and hands the outcome to a
 * TaskHelperFragment. doInBackground calls acquireToken and then blocks on a single-count latch
 * until the callback, or a synchronous failure, records either an error or the tokens.
 * onPostExecute then puts those fields into an Intent and passes it, with the request code, to
 * host.deliverResult. Any activity ADAL needs to launch is started from the supplied fragment
 * through the IWindowComponent built in createContext.
 */
package se.evrivik.lib.adal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import app.auth.ConnectivityTester;
import app.data.CookieStore2;
import app.log.Logger;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.IWindowComponent;
import com.microsoft.aad.adal.PromptBehavior;

import java.util.concurrent.CountDownLatch;

import se.evrivik.lib.menu.TaskHelperFragment;

/**
 * Task for executing an ADAL login.
 */
class LoginTask extends AsyncTask<Void, Void, Void> {

    /**
     * Built once from the fragment, so ADAL's sign-in activity returns its result to that
     * fragment.
     */
    private final IWindowComponent context;
    private final String authority;
    private final String resource;
    private final String clientId;
    private final String redirectUri;
    private final String loginHint;
    private final AuthenticationContext authContext;
    private final TaskHelperFragment host;
    private final TaskHelperFragment.TaskClientId resultCallback;
    private final int requestCode;
    /**
     * These three fields are written by the callback or by the catch block and read in
     * onPostExecute; a non-null error takes priority over any tokens.
     */
    private Throwable error;
    private String accessToken;
    private String refreshToken;

    LoginTask(final TaskHelperFragment host, final TaskHelperFragment.TaskClientId resultCallback, final int requestCode,
              final Fragment fragment, final AuthenticationContext authContext, final String authority, final String clientId,
              final String resourceId, final String redirectUri, final String loginHint) {
        this.host = host;
        this.resultCallback = resultCallback;
        this.requestCode = requestCode;
        context = createContext(fragment);
        this.authContext = authContext;
        this.authority = authority;
        this.clientId = clientId;
        this.resource = resourceId;
        this.redirectUri = redirectUri;
        this.loginHint = loginHint;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(final Void... params) {
        // A count of one: whichever path finishes first (error, success, status failure or
        // synchronous exception) releases the wait, and any later countDown has no effect.
        final CountDownLatch latch = new CountDownLatch(1);

        try {
            // Called with the authority before the token request starts, so it happens on every
            // login attempt.
            CookieStore2.loadCookies(this.authority);

            this.authContext.acquireToken(
                    this.context,
                    this.resource,
                    this.clientId,
                    this.redirectUri,
                    this.loginHint,
                    PromptBehavior.Auto,
                    "",
                    new AuthenticationCallback<AuthenticationResult>() {
                        private boolean checkStatus() {
                            // Any status other than 1000 is recorded as the error, with the status
                            // number as its message, and ends the task as a failure.
                            final int status = ConnectivityTester.fetchStatus(ConnectivityTester.ServerType.AUTH_PROVIDER, 1000, this);

                            if (status != 1000) {
                                LoginTask.this.error = new Exception(String.valueOf(status));
                                latch.countDown();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onError(final Exception exc) {
                            // When the status check fails, its error replaces ADAL's exception,
                            // and the latch has already been released inside checkStatus.
                            if (ConnectivityTester.ENABLED && this.checkStatus()) {
                                return;
                            }
                            LoginTask.this.error = exc;
                            latch.countDown();
                        }

                        @Override
                        public void onSuccess(final AuthenticationResult result) {
                            if (ConnectivityTester.ENABLED && this.checkStatus()) {
                                return;
                            }
                            // A null result or an empty access token leaves both tokens null with
                            // no error, so the task still reports RESULT_OK but with null extras.
                            if (result != null && !result.getAccessToken().isEmpty()) {
                                LoginTask.this.accessToken = result.getAccessToken();
                                LoginTask.this.refreshToken = result.getRefreshToken();
                            }
                            latch.countDown();
                        }
                    });
        } catch (final Throwable error) {
            // A synchronous failure from loadCookies or acquireToken is recorded and releases the
            // latch, so the await below does not block forever.
            Logger.error("ADAL - Error in login", error);
            this.error = error;
            latch.countDown();
        }

        // Wait until the ADAL callback has delivered a result.
        try {
            // Blocks the background thread until the callback finishes; the latch also makes the
            // callback's field writes visible to this thread.
            latch.await();
        } catch (final InterruptedException ex) {
            // After an interrupt the task goes on to onPostExecute with whatever fields are set,
            // which may be OK with null tokens.
            Logger.warn("Task interrupted while waiting for token to be acquired.", ex);
        }

        return null;
    }

    /**
     * Deliver result to the fragment.
     */
    @Override
    protected void onPostExecute(final Void result) {
        int resultCode;
        Intent resultIntent;

        // An error gives RESULT_CANCELED with only the error extra; otherwise RESULT_OK carries
        // both token extras, which may be null.
        if (this.error != null) {
            resultCode = Activity.RESULT_CANCELED;
            resultIntent = new Intent();
            resultIntent.putExtra("LoginTaskExtraError", this.error);
        } else {
            resultCode = Activity.RESULT_OK;
            resultIntent = new Intent();
            resultIntent.putExtra("LoginTaskExtraAccessToken", this.accessToken);
            resultIntent.putExtra("LoginTaskExtraRefreshToken", this.refreshToken);
        }
        this.host.deliverResult(this.resultCallback, this.requestCode, resultCode, resultIntent);
    }

    /**
     * Creates a window component that starts activities from the given fragment.
     */
    private IWindowComponent createContext(final Fragment fragment) {
        // Adapter that routes ADAL's activity launches through the fragment, so onActivityResult
        // reaches that fragment with the same request code.
        return new IWindowComponent() {
            private Fragment targetFragment;

            {
                // Captured when the task is constructed; every later launch goes through this same
                // fragment.
                this.targetFragment = fragment;
            }

            @Override
            public void startActivityForResult(final Intent intent, final int requestCode) {
                this.targetFragment.startActivityForResult(intent, requestCode);
            }
        };
    }
}
