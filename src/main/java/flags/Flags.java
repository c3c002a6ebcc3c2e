package flags;

/**
 * Feature flags that route a result through a status report before it is delivered. Off: results
 * go straight to their receiver.
 */
public final class Flags
{
    public static final boolean ENABLED = false;

    public enum FlagTarget
    {
        RESOURCE_PROVIDER
    }

    public interface FlagCallback
    {
        void onStatus(int status);
    }

    private Flags()
    {
    }

    /**
     * Reports a status for a target and hands it on to the callback.
     */
    public static void reportStatus(final FlagTarget target, final int status, final Object source,
                                    final FlagCallback callback)
    {
        callback.onStatus(status);
    }
}
