/*
 * Builds a debug screen that shows SDK, app, build, locale, server, company, push, registration-id
 * and device-token details, and wires its buttons to debug actions. onCreateView does all the
 * setup in one pass: it reads values from the MfrApplication and from static helpers, sets the
 * texts, then hides, shows or enables buttons depending on whether push is enabled and whether the
 * alternate and default server URLs differ. Most buttons share ViewTypeClickListener, which hands
 * a numeric view type and a title to startPlugin. The other buttons renew the FCM token in the
 * background, clear data, switch servers, post a test notification using badgeInput, or open the
 * libraries dialog. The plugin count is filled in later by an asynchronous callback that checks
 * isAdded() first.
 */
package app.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.ConnectivityTester;
import app.data.Cookie;
import app.data.LoadCallback;
import app.log.Logger;
import app.messages.Message2;
import app.plugin.PluginInfo;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.FcmMessagingService;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginHostActivity;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

public class DebugInfoFragment extends BasePluginFragment<DebugPlugin> {

    /**
     * Kept as a field because the badge listener reads it at click time. It is assigned in
     * onCreateView after that listener is created, which works only because the text is read
     * inside onClick and not when the listener is built.
     */
    private EditText badgeInput;

    /**
     * The id must name a TextView, or a subclass such as Button, inside the given view. Otherwise
     * findViewById returns null or the cast throws.
     */
    private void setViewText(String text, int viewId, View view) {
        ((TextView) view.findViewById(viewId)).setText(text);
    }

    /**
     * Fills the spinner with the TestCase constant names in declaration order, resets the tester
     * to NoTest and selects NoTest, so the spinner and the tester start in agreement.
     */
    private void setupTestModeSpinner(Spinner spinner) {
        final List<String> testCaseNames = new ArrayList<>();

        for (ConnectivityTester.TestCase testCase : ConnectivityTester.TestCase.values()) {
            testCaseNames.add(testCase.name());
        }
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(
                spinner.getContext(),
                LayoutIds.spinner_item,
                testCaseNames
        );
        modeAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        spinner.setAdapter(modeAdapter);
        // Resets the global test case each time the screen is built, so a mode chosen on an
        // earlier visit is dropped when the screen is rebuilt.
        ConnectivityTester.setTestCase(ConnectivityTester.TestCase.NoTest);
        final String initialName = ConnectivityTester.TestCase.NoTest.name();

        spinner.setOnItemSelectedListener(
                new Spinner.OnItemSelectedListener() {
                    // Starts at NoTest so that the callback fired by the initial setSelection does
                    // not call setTestCase a second time.
                    private String lastSelected = initialName;

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        String newSelected =
                                String.valueOf(adapterView.getAdapter().getItem(i));

                        // Android also calls onItemSelected for the programmatic initial selection
                        // and for re-selecting the same item. Only an actual change of name
                        // reaches setTestCase.
                        if (!newSelected.equals(lastSelected)) {
                            lastSelected = newSelected;
                            // valueOf cannot throw here, because every item was produced from
                            // values() and name().
                            ConnectivityTester.TestCase target =
                                    ConnectivityTester.TestCase.valueOf(newSelected);
                            ConnectivityTester.setTestCase(target);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // Ignore
                    }
                }
        );
        // indexOf always finds NoTest, because the list holds every constant.
        spinner.setSelection(testCaseNames.indexOf(initialName));
    }

    /**
     * Formats the app name and "versionName (versionCode)" through version_format. For example,
     * versionName 2.1 with versionCode 42 gives "2.1 (42)". The "x.x (?)" placeholder is kept if
     * the package lookup throws NameNotFoundException.
     */
    private String getAppVersion() {
        String versionName = getString(StringIds.app_name);
        String version_full_name = "x.x (?)";
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getActivity().getPackageName(),
                    0
            );
            version_full_name = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ex) {
            // Keep the placeholder version.
        }
        return getString(StringIds.version_format,
                versionName, version_full_name
        );
    }

    /**
     * Get cookies for the server URL.
     *
     * @param app Application object.
     */
    private List<Cookie> getDeviceTokens(MfrApplication app) {
        // Returns every cookie stored for the server base URL. URI.create throws
        // IllegalArgumentException if that URL is not a valid URI.
        return app.getCookieManager().getCookies(URI.create(app.getServerBaseUrl()));
    }

    /**
     * Get device token.
     *
     * @param app Application object.
     */
    private String getDeviceToken(MfrApplication app) {
        // "-" is shown when no cookie matches.
        String result = "-";

        for (Cookie cookie : getDeviceTokens(app)) {
            // The name is matched ignoring case, and the first matching cookie wins.
            if (cookie.getName().equalsIgnoreCase("DEVICE_TOKEN")) {
                result = cookie.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * Get formatted SDK version string.
     */
    private String getSdkVersionText() {
        String sdkName = getString(StringIds.sdk_name);

        // The version is passed as a fixed literal here, not read from package data.
        return getString(StringIds.sdk_version_format, sdkName, "5.7.4");
    }

    /**
     * Get registration ID, or "-" if there is none.
     */
    private String getInstallSource() {
        String result = FcmMessagingService.getRegistrationId(getActivity());

        // TextUtils.isEmpty covers both null and "", so either case shows "-".
        if (TextUtils.isEmpty(result)) {
            result = "-";
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(LayoutIds.debug_info, container, false);
        // The application object must be an MfrApplication, or this cast throws
        // ClassCastException.
        MfrApplication app = (MfrApplication) getActivity().getApplication();

        setViewText(getSdkVersionText(), ViewIds.sdk_version_text, rootView);
        setViewText(getAppVersion(), ViewIds.app_version_text, rootView);
        setViewText(getString(StringIds.build_info), ViewIds.build_info_text, rootView);
        String localeName = Locale.getDefault().toString();
        setViewText(
                getString(StringIds.locale_format,
                        getString(StringIds.app_language), localeName
                ), ViewIds.locale_text, rootView
        );
        setViewText(app.getServerBaseUrl(), ViewIds.server_url_text, rootView);
        Button appSwitchButton = (Button) rootView.findViewById(ViewIds.server_switch_button);
        // Decides which way the switch button points: toward the alternate server when the default
        // is in use, and toward the default otherwise.
        boolean appIsDefault = app.getServerBaseUrl().equals(getString(StringIds.default_server_url));
        // The button is shown only when the two configured URLs differ, since with equal URLs a
        // switch would save the same server.
        boolean showAppSwitchButton = !getString(StringIds.alternate_server_url)
                .equals(getString(StringIds.default_server_url));
        appSwitchButton.setVisibility(showAppSwitchButton ? View.VISIBLE : View.GONE);
        if (showAppSwitchButton) {
            // appIsDefault is captured once here, so the listener and the label reflect the server
            // that was in use when the view was built.
            appSwitchButton.setOnClickListener(getAppSwitchListener(appIsDefault));
            if (appIsDefault) {
                appSwitchButton.setText(StringIds.switch_to_alternate_server);
            } else {
                appSwitchButton.setText(StringIds.switch_to_default_server);
            }
        }
        setViewText(app.getCompanyName(), ViewIds.company_name_text, rootView);
        // Allow resetting device token only if push is enabled.
        boolean pushEnabled = PluginHostActivity.isPushEnabled(getActivity());
        setViewText(
                getString(pushEnabled ? StringIds.enabled : StringIds.disabled),
                ViewIds.push_status_text,
                rootView
        );

        String installSource = getInstallSource();
        setViewText(
                installSource,
                ViewIds.registration_id_text,
                rootView
        );
        Button tokenResetButton = (Button) rootView.findViewById(ViewIds.token_reset_button);
        tokenResetButton.setVisibility(pushEnabled ? View.VISIBLE : View.GONE);
        if (pushEnabled) {
            // The reset listener gets the registration-id TextView so that its background task can
            // write the renewed token into it.
            View.OnClickListener listener = getTokenResetListener(
                    (TextView) rootView.findViewById(ViewIds.registration_id_text));

            tokenResetButton.setOnClickListener(listener);
        }

        setViewText(getDeviceToken(app), ViewIds.device_token_text, rootView);
        rootView.findViewById(ViewIds.clear_data_button)
                .setOnClickListener(getClearDataListener());
        Button badgeButton = (Button) rootView.findViewById(ViewIds.badge_button);

        // When push is off, the badge button stays visible but disabled and no click listener is
        // attached.
        badgeButton.setEnabled(pushEnabled);
        if (pushEnabled) {
            badgeButton.setOnClickListener(getBadgeListener());
        }
        badgeInput = (EditText) rootView.findViewById(ViewIds.badge_input);
        // Default badge count offered for the test notification.
        badgeInput.setText("100");

        // The callback can arrive after the fragment is detached. getString on a detached fragment
        // throws IllegalStateException, hence the isAdded() check before any UI work.
        app.fetchList(false, new LoadCallback<PluginInfo>() {

            @Override
            public void onLoaded(List<PluginInfo> data) {
                if (!isAdded()) {
                    return;
                }
                final String text = getString(
                        StringIds.plugin_count_format,
                        data.size()
                );
                setViewText(text, ViewIds.plugin_count_text, rootView);
            }
        });
        rootView.findViewById(ViewIds.view_type_2_button)
                .setOnClickListener(getPreferencesListener());
        rootView.findViewById(ViewIds.view_type_3_button)
                .setOnClickListener(getLogListener());
        rootView.findViewById(ViewIds.view_type_4_button)
                .setOnClickListener(getCacheListener());
        rootView.findViewById(ViewIds.view_type_5_button)
                .setOnClickListener(getServicesListener());
        rootView.findViewById(ViewIds.view_type_6_button)
                .setOnClickListener(getCookiesListener());

        // Test-mode controls are swapped in only when ConnectivityTester.ENABLED is set. Otherwise
        // the layout's own visibility for both views is left unchanged.
        if (ConnectivityTester.ENABLED) {
            rootView.findViewById(ViewIds.test_mode_unavailable).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.test_mode_container).setVisibility(View.VISIBLE);

            Spinner testModeSpinner = (Spinner) rootView.findViewById(ViewIds.test_mode_spinner);

            setupTestModeSpinner(testModeSpinner);
        }
        rootView.findViewById(ViewIds.view_type_7_button)
                .setOnClickListener(getEventsListener());
        // Shows whether the primary cache is enabled, using the shared enabled and disabled
        // strings.
        final String text = getString(
                app.getPrimaryCache().isEnabled() ?
                        StringIds.enabled : StringIds.disabled);
        setViewText(getString(StringIds.cache_status_format, text),
                ViewIds.cache_status_text, rootView);
        rootView.findViewById(ViewIds.view_type_8_button)
                .setOnClickListener(getSavedLoginsListener());
        rootView.findViewById(ViewIds.libraries_button)
                .setOnClickListener(getLibrariesListener());

        return rootView;
    }

    private View.OnClickListener getServicesListener() {
        return new ViewTypeClickListener(
                5,
                StringIds.view_type_5_title
        );
    }

    private View.OnClickListener getCacheListener() {
        return new ViewTypeClickListener(
                4,
                StringIds.view_type_4_title
        );
    }

    private View.OnClickListener getLibrariesListener() {
        // Each click creates and shows a new dialog fragment on the support fragment manager under
        // a fixed tag.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LibrariesDialogFragment dialog = new LibrariesDialogFragment();
                dialog.show(getActivity().getSupportFragmentManager(), "ShowLibrariesDialog");
            }
        };
    }

    /**
     * Opens a view of the given type, titled with the given string resource, through startPlugin.
     */
    private class ViewTypeClickListener implements View.OnClickListener {
        /**
         * Sent to startPlugin as the int argument "view_type".
         */
        private final int viewType;
        private final int titleId;

        public ViewTypeClickListener(int viewType, int titleId) {
            this.viewType = viewType;
            this.titleId = titleId;
        }

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();

            args.putInt(
                    "view_type",
                    viewType
            );
            // The title is resolved to text at click time and stored in the bundle next to the
            // view type.
            args.putString(
                    "se.evrivik.lib.mfr.HeaderFragment.Title",
                    getString(titleId)
            );
            startPlugin(args);
        }
    }

    private View.OnClickListener getCookiesListener() {
        return new ViewTypeClickListener(
                6,
                StringIds.view_type_6_title
        );
    }

    private View.OnClickListener getPreferencesListener() {
        return new ViewTypeClickListener(
                2,
                StringIds.view_type_2_title
        );
    }

    private View.OnClickListener getLogListener() {
        return new ViewTypeClickListener(
                3,
                StringIds.view_type_3_title
        );
    }

    private View.OnClickListener getSavedLoginsListener() {
        return new ViewTypeClickListener(
                8,
                StringIds.view_type_8_title
        );
    }

    /**
     * Each click starts a new TokenResetTask on THREAD_POOL_EXECUTOR, so repeated clicks can run
     * renewals in parallel.
     */
    private View.OnClickListener getTokenResetListener(TextView textView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new TokenResetTask(textView))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Deletes the current FCM token, blocks its worker thread until a new token arrives,
            // shows "-" while waiting, and finally shows the new token.
            class TokenResetTask extends AsyncTask<Void, Boolean, String> {
                private final TextView textView;

                TokenResetTask(TextView textView) {
                    this.textView = textView;
                }

                @Override
                protected String doInBackground(Void... voids) {
                    // Starts from the stored registration id, which is returned unchanged if any
                    // later step throws.
                    String result = FcmMessagingService.getRegistrationId(textView.getContext());
                    try {
                        // Inside the try: without an initialised FirebaseApp this throws.
                        final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                        // Blanks the visible token to "-" on the UI thread before the network
                        // round trip starts.
                        publishProgress(true);
                        // The latch turns the asynchronous Task chain into a blocking call. The
                        // listeners, registered without an executor, run on the main thread, so
                        // this wait must stay on a background thread.
                        final CountDownLatch latch = new CountDownLatch(1);
                        // The holders pass the token or the error from the listener's thread back
                        // to this worker thread.
                        final AtomicReference<String> resultHolder = new AtomicReference<>();
                        final AtomicReference<Exception> errorHolder = new AtomicReference<>();

                        // Delete the current token, then request a new one.
                        messaging.deleteToken().continueWithTask(new Continuation<Void, Task<String>>() {
                            @Override
                            public Task<String> then(Task<Void> task) {
                                Exception error = task.getException();

                                // A failed deletion is forwarded as a failed Task, so getToken is
                                // skipped and the original error reaches onComplete.
                                return (error == null) ? messaging.getToken()
                                        : Tasks.forException(error);
                            }
                        }).addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                Exception error = task.getException();

                                if (error != null) {
                                    errorHolder.set(error);
                                } else {
                                    resultHolder.set(task.getResult());
                                }
                                // Counted down on both the success and the failure path, so await
                                // returns once the chain completes either way.
                                latch.countDown();
                            }
                        });
                        // Waits with no timeout, for as long as the Task chain takes.
                        latch.await();

                        Exception error = errorHolder.get();

                        if (error != null) {
                            // Rethrown so that a Task failure goes through the same catch-and-log
                            // path, leaving result at the old registration id.
                            throw error;
                        }
                        result = resultHolder.get();
                    } catch (Exception ex) {
                        Logger.error(
                                "Error deleting FCM token to trigger renewal!",
                                ex
                        );
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String deviceToken) {
                    // Text is only set while isAdded() holds, as the view may be gone when the task
                    // ends.
                    if (isAdded()) {
                        textView.setText(deviceToken);
                    }
                }

                @Override
                protected void onProgressUpdate(Boolean... values) {
                    if (isAdded()) {
                        // true is the only value ever published, and it blanks the text.
                        if (values[0]) {
                            textView.setText("-");
                        }
                    }
                }
            }
        };
    }

    private View.OnClickListener getClearDataListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears data through Message2, then confirms with a short toast.
                Message2.clearData(v.getContext());
                Toast.makeText(
                        v.getContext(),
                        getString(StringIds.data_cleared),
                        Toast.LENGTH_SHORT
                ).show();
            }
        };
    }

    private View.OnClickListener getAppSwitchListener(
            final boolean appIsDefault
    ) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the other configured URL together with the current company name. For
                // example, with the default server in use, the alternate URL is saved.
                MfrApplication app = (MfrApplication) getActivity().getApplication();

                app.saveServerConfig(
                        getString(
                                appIsDefault ?
                                        StringIds.alternate_server_url
                                        : StringIds.default_server_url
                        ),
                        app.getCompanyName()
                );
            }
        };
    }

    private View.OnClickListener getBadgeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                final String titleText = getString(StringIds.test_notification_title);
                final String messageText = getString(StringIds.test_notification_message);
                Context context = getActivity();
                // getLaunchIntentForPackage returns null if the package has no launcher activity,
                // in which case null is passed on as the intent.
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                // The badge stays null when the input is empty or not an integer. For example,
                // "100" gives 100, while "abc" or "12.5" is logged and gives null.
                Integer badgeNumber = null;
                String badgeValue = badgeInput.getText().toString();

                if (!TextUtils.isEmpty(badgeValue)) {
                    try {
                        badgeNumber = Integer.valueOf(badgeValue);
                    } catch (NumberFormatException nfex) {
                        Logger.debug("Invalid badge number: " + badgeValue, nfex);
                    }
                }
                // Posts a local notification under the fixed string "debug:0", with the launch
                // intent and the optional badge count.
                FcmMessagingService.showNotification(
                        context,
                        "debug:0",
                        titleText,
                        messageText,
                        intent,
                        badgeNumber
                );
            }
        };
    }

    /**
     * Lists app.getLibraryNames, one per line. A null array shows "-", and an empty array shows an
     * empty message.
     */
    public static class LibrariesDialogFragment extends androidx.fragment.app.DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MfrApplication app = (MfrApplication) getActivity().getApplication();
            StringBuilder sb = new StringBuilder();
            String[] libraries = app.getLibraryNames();

            if (libraries == null) {
                sb.append('-');
            } else {
                for (String library : libraries) {
                    // Only the first colon splits an entry. For example, "a.b.widget:3.0:x" gives
                    // the namespace "a.b.widget" and the version "3.0:x".
                    int separator = library.indexOf(':');

                    if (separator == -1) {
                        sb.append(library)
                                .append('\n');
                    } else {
                        String namespace = library.substring(0, separator);
                        // Keeps only the part after the last dot, so "a.b.widget" becomes "widget"
                        // and the line reads "widget 3.0:x".
                        int offset = namespace.lastIndexOf('.');

                        if (offset != -1) {
                            namespace = namespace.substring(offset + 1);
                        }
                        String version = library.substring(separator + 1);

                        sb.append(namespace)
                                .append(' ')
                                .append(version)
                                .append('\n');
                    }
                }
            }
            // The close button has a null listener, so it only dismisses the dialog. Cancel by
            // back or outside touch is also allowed.
            return (new AlertDialog.Builder(getActivity()))
                    .setMessage(sb.toString())
                    .setNegativeButton(StringIds.close, null)
                    .setCancelable(true)
                    .create();
        }
    }

    private View.OnClickListener getEventsListener() {
        return new ViewTypeClickListener(
                7,
                StringIds.view_type_7_title
        );
    }
}
