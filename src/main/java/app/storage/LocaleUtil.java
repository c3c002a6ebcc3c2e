package app.storage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import lombok.NonNull;

/**
 * Language locale specific utilities.
 */
public final class LocaleUtil {
    /**
     * Synchronization lock.
     */
    public static final Object LOCK = new Object();

    /**
     * Set of the lowercase two letter ISO language codes of the language locales using complex text scripts.
     */
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList("ar", "as", "bn", "dz", "fa", "ks"
            , "mr", "my", "ne", "pa", "ps", "ur", "uz"));

    /**
     * Check if the given locale uses a complex text script.
     *
     * @param inputLocale Language locale.
     * @return true if the locale uses a complex scripts otherwise false.
     */
    public static boolean isComplexScriptLocale(@NonNull final Locale inputLocale) {
        // getLanguage returns the language code as the locale holds it, so only lowercase two
        // letter codes such as "ar" can match the set; an empty language never matches.
        final String language = inputLocale.getLanguage();
        // The set is only read after class initialization, so concurrent lookups need no
        // synchronization.
        return LANGUAGES.contains(language);
    }
}
