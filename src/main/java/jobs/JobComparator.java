/*
 * Orders job summaries for a search result list by one chosen field and direction. The constructor
 * turns null arguments into Default, and compare switches on the field and then on the direction.
 * SortField.parse and SortDirection.parse map configuration text onto these enums. Any text they
 * do not recognise becomes Default.
 */
package jobs;

import java.util.Comparator;

public class JobComparator implements Comparator<JobSummary>
{
    private final SortField sortField;
    private final SortDirection sortDirection;

    /**
     * A null field or direction is stored as Default, so compare never switches on null.
     */
    public JobComparator(SortField sortField, SortDirection sortDirection)
    {
        this.sortField = sortField == null ? SortField.Default : sortField;
        this.sortDirection = sortDirection == null ? SortDirection.Default : sortDirection;
    }

    @Override
    public int compare(JobSummary a, JobSummary b)
    {
        int result;

        // With SortField.Default no case matches, compare returns 0 for every pair, and a stable
        // sort keeps the input order.
        switch (sortField)
        {
            // Description orders by getTitle() using String.compareTo, so titles must be non-null.
            // Only Descending reverses it; Ascending and Default stay ascending.
            case Description:
                result = a.getTitle().compareTo(b.getTitle());
                switch (sortDirection)
                {
                    case Descending:
                        return -result;
                    default:
                        return result;
                }

            case PubDate:
                // A null publish date, which happens when the server date was missing or
                // unparsable, sorts as older than any known date.
                result = a.getPublishDate() == null ? (b.getPublishDate() == null ? 0 : -1)
                        : b.getPublishDate() == null ? 1
                        : a.getPublishDate().compareTo(b.getPublishDate());
                // For dates, Default counts as descending, so the newest ad comes first. Example:
                // a newer than b makes result 1, and Default returns -1, which puts a first.
                switch (sortDirection)
                {
                    case Descending:
                    case Default:
                        return -result;
                    default:
                        return result;
                }

            // Title orders by getOccupation(), not getTitle(). A null occupation throws
            // NullPointerException in compareTo.
            case Title:
                result = a.getOccupation().compareTo(b.getOccupation());
                switch (sortDirection)
                {
                    case Descending:
                        return -result;
                    default:
                        return result;
                }

            case Workplace:
                result = a.getWorkplace().compareTo(b.getWorkplace());
                switch (sortDirection)
                {
                    case Descending:
                        return -result;
                    default:
                        return result;
                }

            default:
                break;
        }

        return 0;
    }

    public enum SortDirection
    {
        Ascending,
        Descending,
        Default;

        /**
         * The match ignores case, so "descending" and "DESCENDING" both give Descending. A null
         * name never matches and falls through to Default.
         */
        public static SortDirection parse(String name)
        {
            for (SortDirection dir : values())
            {
                if (dir.name().equalsIgnoreCase(name))
                {
                    return dir;
                }
            }

            return Default;
        }
    }

    public enum SortField
    {
        Description,
        PubDate,
        Title,
        Workplace,
        Default;

        /**
         * Matching ignores case, and null or unknown text yields Default. A comparator built with
         * Default keeps the original order.
         */
        public static SortField parse(String name)
        {
            for (SortField field : values())
            {
                if (field.name().equalsIgnoreCase(name))
                {
                    return field;
                }
            }

            return Default;
        }
    }
}
