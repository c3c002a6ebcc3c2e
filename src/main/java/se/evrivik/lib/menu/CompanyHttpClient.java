package se.evrivik.lib.menu;

import android.content.Context;

import java.net.HttpURLConnection;

import data.BaseHttpClient;

/**
 * Specialization of {@link BaseHttpClient} that adds the company name header
 * to each connection.
 */
public class CompanyHttpClient extends BaseHttpClient
{
    /**
     * A lazily created singleton with no synchronization, so it should only be obtained from one
     * thread, such as the main thread.
     */
    private static CompanyHttpClient instance;

    /**
     * Obtains the web client singleton instance.
     *
     * @return the singleton instance.
     */
    public static CompanyHttpClient getInstance(final Context context)
    {
        // Only the first caller's context is kept; later contexts are ignored.
        if (CompanyHttpClient.instance == null)
            CompanyHttpClient.instance = new CompanyHttpClient(context);

        return CompanyHttpClient.instance;
    }

    @Override
    public void configureConnection(final HttpURLConnection conn)
    {
        super.configureConnection(conn);

        final String companyName = MfrApplication.getInstance().getCompanyName();

        // Every request made through this client carries the company name, in addition to whatever
        // the base class configures.
        conn.setRequestProperty("se-evrivik-Company-Name", companyName);
    }

    /**
     * Class constructor.
     *
     * @param context the {@link Context} from which this class is instantiated.
     */
    private CompanyHttpClient(final Context context)
    {
        super(context);
    }
}
