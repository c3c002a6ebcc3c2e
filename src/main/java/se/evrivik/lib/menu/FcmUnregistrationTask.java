package se.evrivik.lib.menu;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.data.HttpClient;
import data.HttpTask;
import app.log.Logger;
import tasks.DependentTask;

/**
 * Asynchronous task for un-registering a FCM messaging device from the
 * associated server for the purpose of withdrawing a recipient from
 * remote notifications.
 */
public class FcmUnregistrationTask extends DependentTask
{
    /**
     * A lazily created singleton that keeps the first context it receives.
     */
    private static FcmUnregistrationTask instance;

    private static void fillRequestParams(
            final Context context,
            final String identifier,
            final Map<String, String> queryParams)
    {
        // Only the company, type and identifier are sent; unlike registration, no device details
        // are included.
        queryParams.put("company_name",
                ((MfrApplication) context.getApplicationContext())
                        .getCompanyName()
        );

        queryParams.put("type", "FCM");

        queryParams.put("identifier", identifier);
    }

    /**
     * Creates an instance of the {@link FcmUnregistrationTask} asynchronous
     * task.
     *
     * @param context the {@link Context} from which this singleton is
     *                instantiated.
     * @return the singleton instance for the unregistration task.
     */
    public static FcmUnregistrationTask getInstance(
            final Context context)
    {
        if (FcmUnregistrationTask.instance == null)
            FcmUnregistrationTask.instance = new FcmUnregistrationTask(context);

        return FcmUnregistrationTask.instance;
    }
    private final Context context;

    /**
     * Class constructor.
     */
    private FcmUnregistrationTask(final Context context)
    {
        this.context = context;

        // Unregistration waits for this cache's task to complete first.
        this.setInputs(PluginMenuCache.getInstance());
    }

    /**
     * Un-registers the messaging device on the server.
     *
     * @param context        the {@link Context} from which this function is
     *                       called.
     * @param registrationId the device registration identifier.
     */
    private void sendUnregistration(
            final Context context,
            final String registrationId)
    {
        final HttpClient httpClient =
                new HttpClient(CompanyHttpClient.getInstance(context));

        Logger.debug(
                "Attempting to unregister FCM device from server: registrationId=" + registrationId);

        final HashMap<String, String> params = new HashMap<>();
        FcmUnregistrationTask.fillRequestParams(context, registrationId, params);

        final String baseUrl =
                ((MfrApplication) context.getApplicationContext())
                        .getServerBaseUrl();

        final Uri uri = Uri.parse(context.getString(StringIds.fcm_unregister_url, baseUrl));

        final HttpTask.ResponseCallback resultCallback = new HttpTask.ResponseCallback()
        {
            @Override
            public void onResult(final String response)
            {
                // As with registration, any non-null response counts as success.
                if (response != null)
                {
                    // The registered flag is cleared only on success, so after a failure the
                    // device is still marked as registered.
                    FcmMessagingService.setRegisteredOnServer(context, false);
                    FcmUnregistrationTask.this.complete();
                    Logger.debug(
                            "FCM device unregistered from server: " +
                                    "registrationId=" + registrationId);
                } else
                {
                    Logger.error(
                            "Could not unregister FCM device from server: " +
                                    "registrationId=" + registrationId);
                    FcmUnregistrationTask.this.onFailure();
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

        // With no token there is nothing on the server to remove, so the task completes
        // successfully instead of failing.
        if (TextUtils.isEmpty(registrationId))
        {
            Logger.debug("Unregistration not needed - missing registrationId");
            this.complete();
        } else
        {
            this.sendUnregistration(this.context, registrationId);
        }
    }
}
