/*
 * Captures the device log once, by running logcat when the view is built, shows it, and lets the
 * user upload it. loadLog stores the text in logText, and sendLogEmail reads that field later, so
 * the upload contains what was captured when the view was created. sendLogEmail gathers form
 * fields in a sorted map, lets the plugin override the URL and add fields, builds a multipart body
 * with the log as a file part, and posts it through PostLogTask. PostLogTask then reports success
 * or failure with a toast.
 */
package app.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.FilePart;
import app.data.HttpClient;
import app.data.HttpResult;
import app.data.MultipartBody;
import app.data.TextPart;
import app.log.Logger;
import util.CsvCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.FeedbackConfig;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

public class LogFragment extends PluginFragmentBase<DebugPlugin> {

    /**
     * Starts empty so that a failed capture still leaves a defined body for the file part.
     */
    private String logText = "";

    private void loadLog(TextView textView) {
        try {
            // "-d" makes logcat dump the current buffer and exit, and "-v time" adds timestamps to
            // each line.
            java.lang.Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "-v", "time"});

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            CsvCodec.copy(process.getInputStream(), out, 1024);
            // logText stays empty if this fails, and an empty log file is sent.
            logText = new String(out.toByteArray(), "UTF-8");
            // Runs on the UI thread from onCreateView, so building the view waits until the whole
            // logcat output has been read.
            textView.setText(logText);
        } catch (IOException iox) {
            Logger.error("Error accessing device log.", iox);
        }
    }

    private void sendLogEmail() {
        // A TreeMap, so the text parts are added in key order.
        Map<String, String> formData = new TreeMap<>();
        String name = FeedbackConfig.getInstance()
                .contactName.getValue();

        formData.put("name", name);

        // Formats manufacturer, model and brand, followed by codename and release in parentheses,
        // always with US formatting.
        String device = String.format(
                Locale.US,
                "%s %s %s (%s %s)",
                Build.MANUFACTURER,
                Build.MODEL,
                Build.BRAND,
                Build.VERSION.CODENAME,
                Build.VERSION.RELEASE
        );
        // Falls back to the bare app name if the package lookup fails.
        String appVersion = getString(StringIds.app_name);

        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);

            appVersion = String.format(
                    Locale.US,
                    "%s %s (%s)",
                    appVersion,
                    packageInfo.versionName, packageInfo.versionCode
            );
        } catch (PackageManager.NameNotFoundException nnfex) {
            Logger.error("Error getting package info", nnfex);
        }

        formData.put(
                "version",
                String.format(
                        Locale.US,
                        "%s, %s",
                        device, appVersion)
        );
        // Fixed recipient, sender and subject fields. Plugin parameters added below can replace
        // any of them.
        formData.put("to", "dev@company.example");
        formData.put("from", getString(StringIds.app_name));
        formData.put("subject", "Loggfil");

        String url = "https://feedback.company.example/app/message.php";
        DebugPlugin plugin = getPlugin();

        if (plugin != null) {
            // The default URL is used unless the plugin supplies a non-null post URL.
            if (plugin.getPostUrl() !=  null) {
                url = plugin.getPostUrl();
            }
            Map<String, String> pluginParams = plugin.getPostParams();

            if (pluginParams  != null) {
                // Applied after the defaults, so plugin values win on duplicate keys.
                formData.putAll(pluginParams);
            }
        }

        MultipartBody multipartBody = new MultipartBody();

        try {
            Charset charset = Charset.forName("UTF-8");

            for (Map.Entry<String, String> nvp : formData.entrySet()) {
                multipartBody.addPart(
                        new TextPart(
                                nvp.getKey(),
                                nvp.getValue(),
                                charset
                        )
                );
            }
            // The log text is attached as UTF-8 bytes under the part name "logfile".
            ByteArrayInputStream in = new ByteArrayInputStream(
                    logText.getBytes("UTF-8")
            );

            multipartBody.addPart(
                    new FilePart(
                            "logfile",
                            in,
                            "logcat.txt",
                            "text/plain; charset=utf-8"
                    )
            );
        } catch (UnsupportedEncodingException ueex) {
            Logger.error("Could not create multipart entity", ueex);
        }
        // The task receives the Activity as its context for the result toast.
        new PostLogTask(getActivity(), url).execute(multipartBody);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(LayoutIds.debug_log, container, false);

        rootView.findViewById(ViewIds.send_log_button)
                .setOnClickListener(getSendListener());
        TextView logView = (TextView) rootView.findViewById(ViewIds.log_text);

        loadLog(logView);

        final ScrollView scrollView = (ScrollView) rootView.findViewById(ViewIds.log_scroll_view);

        // post defers the scroll until after layout, so fullScroll sees the full text height and
        // lands on the newest lines.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        return rootView;
    }

    private View.OnClickListener getSendListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogEmail();
            }
        };
    }

    /**
     * A static class, so it holds only the context and URL, not the fragment.
     */
    private static class PostLogTask extends AsyncTask<MultipartBody, Void, Boolean> {
        private final Context context;
        private final String url;

        PostLogTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(MultipartBody... body) {
            boolean result = false;

            try {
                HttpClient httpClient = new HttpClient();
                HttpResult.HttpResponse response = httpClient.post(
                        Uri.parse(url),
                        null,
                        body[0]
                );
                String responseText = response.getBody();
                int statusCode = response.getStatusCode();

                // Any status outside 200 to 299 is logged and leaves result false.
                if ((statusCode < 200) || (statusCode >= 300)) {
                    Logger.error("Received error (" + statusCode + ") when posting message.");
                } else {
                    JSONObject responseJson = new JSONObject(responseText);

                    // Success requires a "success" key in the JSON body. A body with neither
                    // "success" nor "error" also yields false, and a non-JSON body fails in the
                    // JSONException catch.
                    if (responseJson.has("success")) {
                        Logger.info("Log POST succeeded");
                        result = true;
                    } else if (responseJson.has("error")) {
                        Logger.info("Log POST error: " + responseJson.get("error"));
                    }
                }
            } catch (IOException ioex) {
                Logger.error("Could not send POST request", ioex);
            } catch (JSONException jsonex) {
                Logger.error("Could not parse POST response", jsonex);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // result is never null, because doInBackground always returns a boxed primitive.
            int messageId = (result) ? StringIds.log_sent : StringIds.log_send_failed;

            Toast.makeText(
                    context,
                    messageId,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
