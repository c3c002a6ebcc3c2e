package app.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.filter.ListFilter;

/**
 * This class filters a list of messages.
 */
public class MessageFilter
    extends ListFilter<Message2>
{
    private final MessageSettings prefs = MessageSettings.getInstance();

    public List<Message2> filterList( List<Message2> source) {
        // Filters a copy, so the caller's list is left unchanged.
        ArrayList<Message2> list = new ArrayList<>( source);
        filter( list);
        return list;
    }

    @Override
    public boolean accepts( Message2 item) {
        // A message is shown when it has no groups, or when at least one of its groups is in the
        // filter setting or is marked hidden.
        Set<String> groups = item.getGroupKeys();

        // Messages without groups are always shown.
        if ( groups.isEmpty()) {
            return true;
        }

        Set<String> filter = this.prefs.filterGroupsSetting.getValues();
        for ( String group : groups) {
            if ( filter.contains( group)) {
                return true;
            }
            if ( this.prefs.isGroupHidden( group)) {
                return true;
            }
        }
        return false;
    }
}
