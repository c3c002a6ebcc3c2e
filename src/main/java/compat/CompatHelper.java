package compat;

/**
 * Switches for running on old Android versions.
 */
public final class CompatHelper {

    private static boolean legacyMode;

    private CompatHelper() {
    }

    public static void enableLegacyMode(boolean enabled) {
        legacyMode = enabled;
    }
}
