/*
 * Wraps a platform LocaleList and builds one from comma-separated language tags, sharing one empty
 * instance for null or empty input. The nested helpers create platform lists and decide whether
 * two locales match by language. Equality, hashing and text all come from the wrapped list.
 */
package unnamed;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps a {@link android.os.LocaleList} and builds one from comma-separated language tags.
 */
public final class LocaleListCompat {
    /**
     * Static entry points to the platform list: of builds a list from the given locales, and
     * getAdjusted and getDefault return the system's adjusted and default lists.
     */
    public static final class LocaleListPlatform {
        public static LocaleList of(Locale... list) {
            return new LocaleList(list);
        }

        public static LocaleList getAdjusted() {
            return LocaleList.getAdjustedDefault();
        }

        public static LocaleList getDefault() {
            return LocaleList.getDefault();
        }
    }

    /**
     * Locale helpers; pseudo-locales never match another locale by language.
     */
    public static final class LocaleUtils {
        /**
         * Checked with Locale.equals, so only exactly en-XA and ar-XB, with no script, variant or
         * extensions, count as pseudo-locales.
         */
        public static final Locale[] PSEUDO_LOCALES = {
                new Locale("en", "XA"),
                new Locale("ar", "XB")
        };

        /**
         * Checks run in order: exact equality first, so en-XA matches itself; then language; then
         * the pseudo-locale exclusion; then region.
         */
        public static boolean matchesLanguage(Locale target, Locale other) {
            if (target.equals(other)) {
                return true;
            }
            // Androids pseudo-locales share a language code with another locale (en-XA -> en-US).
            // If either argument is a pseudo-locale, don't use locale matching to avoid aliasing.
            if (!target.getLanguage().equals(other.getLanguage())) {
                return false;
            }
            for (Locale pseudoLocale : PSEUDO_LOCALES) {
                if (pseudoLocale.equals(target)) {
                    return false;
                }
                if (pseudoLocale.equals(other)) {
                    return false;
                }
            }
            // Regions are compared after both locales pass through LocaleMaximizer; if the target
            // yields no region, its plain country is used, and an empty target country matches any
            // country of the other locale.
            String targetMaximizedRegion = LocaleMaximizer.region(LocaleMaximizer.maximize(LocaleMaximizer.wrap(target)));
            if (targetMaximizedRegion.isEmpty()) {
                String targetCountry = target.getCountry();
                return targetCountry.isEmpty() || targetCountry.equals(other.getCountry());
            }
            return targetMaximizedRegion.equals(LocaleMaximizer.region(LocaleMaximizer.maximize(LocaleMaximizer.wrap(other))));
        }

        public static Locale forLanguageTag(String tag) {
            return Locale.forLanguageTag(tag);
        }

    }

    /**
     * The empty list, also returned for a null or empty tag string.
     */
    public static final LocaleListCompat EMPTY;


    public final LocaleListImpl impl;

    public static LocaleListCompat forLanguageTags(String list) {
        if (list == null || list.isEmpty()) {
            return EMPTY;
        }
        // The -1 limit keeps trailing empty strings, so "en,fr," yields three tags, the last one
        // empty; the platform LocaleList rejects repeated locales, so "en,en" fails with
        // IllegalArgumentException.
        String[] tags = list.split(",", -1);
        Locale[] localeArray = new Locale[tags.length];

        for (int i = 0; i < localeArray.length; i++) {
            localeArray[i] = LocaleUtils.forLanguageTag(tags[i]);
        }
        return new LocaleListCompat(new LocaleListWrapper(LocaleListPlatform.of(localeArray)));
    }

    static {
        // A zero-length varargs call, so this list holds no locales.
        EMPTY = new LocaleListCompat(new LocaleListWrapper(LocaleListPlatform.of()));

    }

    public LocaleListCompat(LocaleListWrapper impl) {
        this.impl = impl;
    }

    /**
     * Equality and hashCode both delegate to impl, so they stay consistent when instances are used
     * as map keys.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof LocaleListCompat) {
            LocaleListCompat other = (LocaleListCompat) obj;
            return impl.equals(other.impl);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return impl.hashCode();
    }

    @Override
    public final String toString() {
        return impl.toString();
    }
}
