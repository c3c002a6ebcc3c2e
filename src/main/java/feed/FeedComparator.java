/*
 * Orders feed entries by title or publication date, in a direction fixed at construction; the
 * enums' parse methods turn free-text names into a field and a direction, falling back to Default.
 */
package feed;

import java.util.Comparator;

/**
 * Feed data comparator.
 */
public class FeedComparator implements Comparator<FeedEntry> {
    private final SortField     sortField;
    private final SortDirection sortDirection;

    public FeedComparator (SortField sortField, SortDirection sortDirection) {
        // Null arguments become Default, so the switches below never see null.
        this.sortField = sortField == null ? SortField.Default : sortField;
        this.sortDirection = sortDirection == null ? SortDirection.Default : sortDirection;
    }

    @Override
    public int compare (FeedEntry object1, FeedEntry object2) {
        int result = 0;
        // Field Default matches no case and leaves result at 0, so every pair compares equal and a
        // stable sort keeps the input order.
        switch (sortField) {
            case Title: {
                // An entry without a title sorts after the others.
                if (object1.getTitle() == null || object2.getTitle() == null) {
                    // Boolean.compare(false, true) is -1, so the entry that has a value comes
                    // first and two missing ones tie; this return skips the direction check, so
                    // missing values stay last even when descending.
                    return Boolean.compare(object1.getTitle() == null, object2.getTitle() == null);
                }
                // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
                result = object1.getTitle().compareTo(object2.getTitle());
                switch (sortDirection) {
                    case Descending: return -result; // return reversed order
                }
                break;
            }
            case PubDate: {
                // An entry without a date (none given, or it failed to parse) sorts after the others.
                if (object1.getDate() == null || object2.getDate() == null) {
                    return Boolean.compare(object1.getDate() == null, object2.getDate() == null);
                }
                result = object1.getDate().compareTo(object2.getDate());
                // Unlike titles, dates with direction Default sort newest first; only Ascending
                // keeps oldest first.
                switch (sortDirection) {
                    case Descending:
                    case Default: return -result; // return reversed order
                }
                break;
            }
        }
        return result;
    }

    /**
     * Sort direction enumeration.
     */
    public static enum SortDirection {
        Ascending,
        Descending,
        Default;

        /**
         * Matching ignores case, and a null or unknown name yields Default; for example
         * "descending" gives Descending.
         */
        public static SortDirection parse (String name) {
            for (SortDirection sortDirection : values()) {
                if (sortDirection.name().equalsIgnoreCase(name)) {
                    return sortDirection;
                }
            }
            return SortDirection.Default;
        }
    }

    public static enum SortField {
        PubDate,
        Title,
        Default;

        public static SortField parse (String name) {
            for (SortField field : values()) {
                if (field.name().equalsIgnoreCase(name)) {
                    return field;
                }
            }
            return SortField.Default;
        }
    }
}
