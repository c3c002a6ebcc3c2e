package app.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * The message list (view_type 0): the server's messages that the group filter lets through; a tap
 * opens the message details.
 */
public class MessageListFragment
    extends PluginFragmentBase<MsgPlugin>
{
    private ArrayAdapter<Message2> adapter;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( LayoutIds.msg_list, container, false);
        ListView list = view.findViewById( ViewIds.msg_list);
        list.setEmptyView( view.findViewById( ViewIds.msg_list_empty));
        adapter = new ArrayAdapter<Message2>( inflater.getContext(), LayoutIds.msg_list_item, new ArrayList<Message2>()) {
            @Override
            public View getView( int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from( getContext()).inflate( LayoutIds.msg_list_item, parent, false);
                getItem( position).bindView( row, getContext(), true, true, true);
                return row;
            }
        };
        list.setAdapter( adapter);
        list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View row, int position, long id) {
                Bundle args = new Bundle();
                args.putString( "se.evrivik.lib.mfr.MsgDetailsFragment.MsgId", adapter.getItem( position).getId());
                startPlugin( args);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MsgPlugin.loadMessages( new MsgPlugin.MessageListCallback() {
            @Override
            public void onLoaded( List<Message2> messages) {
                super.onLoaded( messages);
                if ( adapter != null) {
                    adapter.clear();
                    adapter.addAll( new MessageFilter().filterList( messages));
                }
            }
        });
    }
}
