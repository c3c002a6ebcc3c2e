package se.evrivik.lib.menu;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.data.HttpClient;
import data.HttpTask;
import app.log.Logger;
import tasks.TaskInput;
import tasks.DependentTask;

/**
 * Asynchronous task for registering an FCM messaging device with the associated
 * server for the purpose of receiving remote notifications.
 */
public class FcmRegistrationTask extends DependentTask
{
    /**
     * A lazily created singleton; the context passed on first creation is kept for the life of the
     * process.
     */
    private static FcmRegistrationTask instance;

    /**
     * Adds standard device information items to an HTTP POST parameters
     * {@link Map} containing data to be transmitted to a remote server.
     *
     * @param context     the {@link Context} from which this function is called.
     * @param identifier  the value of the 'identifier' header record for the
     *                    device.
     * @param queryParams the {@link Map} used to hold the device information
     *                    items.
     */
    private static void fillDeviceInfo(
            final Context context,
            final String identifier,
            final Map<String, String> queryParams)
    {
        queryParams.put("company_name",
                ((MfrApplication) context.getApplicationContext())
                        .getCompanyName());

        queryParams.put("type", "FCM");

        queryParams.put("identifier", identifier);
        queryParams.put("locale", Locale.getDefault().toString());

        // For example, "REL 13 (33)": codename, release and API level, formatted with Locale.US so
        // the digits are always ASCII.
        queryParams.put(
                "sw",
                String.format(Locale.US,
                        "%s %s (%d)",
                        Build.VERSION.CODENAME,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT)
        );

        queryParams.put(
                "hw",
                String.format(Locale.US,
                        "%s %s (%s)",
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.BRAND)
        );

        // A missing package only drops the "version" entry; the registration is still sent without
        // it.
        try
        {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            // For example, "42 (1.4.2)": version code first, then version name.
            queryParams.put(
                    "version",
                    String.format(Locale.US,
                            "%s (%s)",
                            packageInfo.versionCode,
                            packageInfo.versionName));

        } catch (final PackageManager.NameNotFoundException ex)
        {
            Logger.warn("Could not get package info", ex);
        }
    }

    /**
     * Creates an instance of the {@link FcmRegistrationTask} asynchronous task.
     *
     * @param context the {@link Context} from which this singleton is
     *                instantiated.
     * @return the singleton instance for the registration task.
     */
    public static FcmRegistrationTask getInstance(final Context context)
    {
        // Not synchronized; the first context passed is the one kept.
        if (FcmRegistrationTask.instance == null)
            FcmRegistrationTask.instance = new FcmRegistrationTask(context);

        return FcmRegistrationTask.instance;
    }
    private final Context context;

    /**
     * Class constructor.
     */
    private FcmRegistrationTask(final Context context)
    {
        this.context = context;

        // Registration runs only after these dependencies have completed.
        this.setInputs(new TaskInput[]{DialogPrefs.getInstance()});
        this.setInputs(PluginListCache.getInstance());
    }

    /**
     * Registers the messaging device on the server.
     *
     * @param context        the {@link Context} from which this function is called.
     * @param registrationId the device registration identifier assigned by the
     *                       FCM server.
     */
    private void sendRegistration(
            final Context context,
            final String registrationId)
    {
        final HttpClient httpClient =
                new HttpClient(CompanyHttpClient.getInstance(context));

        Logger.debug("Attempting to register FCM device on server: registrationId=" + registrationId);

        final HashMap<String, String> params = new HashMap<>();
        FcmRegistrationTask.fillDeviceInfo(context, registrationId, params);

        final String baseUrl =
                ((MfrApplication) context.getApplicationContext())
                        .getServerBaseUrl();

        // The server base URL is substituted into a string resource template to build the
        // endpoint.
        final Uri uri = Uri.parse(context.getString(StringIds.fcm_register_url, baseUrl));

        final HttpTask.ResponseCallback resultCallback = new HttpTask.ResponseCallback()
        {
            @Override
            public void onResult(final String response)
            {
                // Any non-null response counts as success, whatever it contains; null means the
                // request failed.
                final boolean result = (response != null);
                // The server registration flag is stored before the task reports, so dependent
                // tasks already see the updated value.
                FcmMessagingService.setRegisteredOnServer(context, result);

                if (result)
                {
                    FcmRegistrationTask.this.complete();
                    Logger.debug("FCM device registered on server: registrationId=" + registrationId);
                } else
                {
                    FcmRegistrationTask.this.onFailure();
                    Logger.error("Could not register FCM device on server: registrationId=" + registrationId);
                }
            }
        };

        httpClient.execute(httpClient.createRequest(uri, params), resultCallback);
    }

    @Override
    public void execute()
    {
        final String registrationId =
                FcmMessagingService.getRegistrationId(this.context);

        // Treats both null and empty as no token, and fails the task rather than sending an empty
        // identifier.
        if (TextUtils.isEmpty(registrationId))
        {
            Logger.debug("Registration not possible - missing registrationId");
            this.onFailure();
        } else
        {
            this.sendRegistration(this.context, registrationId);
        }
    }
}
