package app.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.SavableFragment;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * The message menu (view_type 1): the group filter. Lists the groups of the server's messages as
 * check boxes; leaving saves the choice in MessageSettings.
 */
public class MessageMenuFragment
    extends SavableFragment<MsgPlugin>
{
    private final List<String> groups = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    private ListView list;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( LayoutIds.msg_list, container, false);
        list = view.findViewById( ViewIds.msg_list);
        list.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>( inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, groups);
        list.setAdapter( adapter);
        MsgPlugin.loadMessages( new MsgPlugin.MessageListCallback() {
            @Override
            public void onLoaded( List<Message2> messages) {
                super.onLoaded( messages);
                showGroups( messages);
            }
        });
        return view;
    }

    private void showGroups( List<Message2> messages) {
        Set<String> names = new TreeSet<>();
        for ( Message2 m : messages) {
            names.addAll( m.getGroupKeys());
        }
        MessageSettings settings = MessageSettings.getInstance();
        groups.clear();
        groups.addAll( names);
        adapter.notifyDataSetChanged();
        for ( int i = 0; i < groups.size(); i++) {
            String group = groups.get( i);
            list.setItemChecked( i, settings.isGroupHidden( group) || settings.filterGroupsSetting.getValues().contains( group));
        }
    }

    @Override
    public boolean shouldSave() {
        if ( list == null) {
            return false;
        }
        // Before the messages have loaded there are no groups to choose from; the stored filter
        // stays and the menu is left.
        if ( groups.isEmpty()) {
            return true;
        }
        Set<String> chosen = new HashSet<>();
        for ( int i = 0; i < groups.size(); i++) {
            if ( list.isItemChecked( i)) {
                chosen.add( groups.get( i));
            }
        }
        MessageSettings.getInstance().setFilter( requireContext(), new HashSet<>( groups), chosen);
        return true;
    }
}
