package app.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.data.Identifiable;
import app.parse.ComponentFactory;
import app.parse.JobParser;
import app.support.JsonUtils;
import se.evrivik.lib.menu.ViewIds;

/**
 * An internal message from the company's server (component "messages"):
 * {"Message":{"id","title","text","type","priority","from_date"},"Messagegroup":[{"name"}]}.
 * Read and alerted marks are kept per message id in the default preferences.
 */
public class Message2
    implements Identifiable<Message2>
{
    public enum MessageType { TEXT, EXTERNAL_URI, WEBAPP_URI, PLUGIN_GUID }

    private static final String READ_IDS = "MSG_READ_IDS";
    private static final String ALERTED_IDS = "MSG_ALERTED_IDS";

    private static JobParser<Message2> cache = null;

    private String id;
    private String title;
    private String text;
    private MessageType type = MessageType.TEXT;
    private int priority;
    private Date fromDate = new Date( 0);
    private final Set<String> groups = new LinkedHashSet<>();

    public Message2( JSONObject data) throws JSONException {
        JSONObject m = data.getJSONObject( "Message");
        this.id = JsonUtils.getStringOrNull( m, "id");
        this.title = JsonUtils.getStringOrNull( m, "title");
        this.text = JsonUtils.getStringOrNull( m, "text");
        String typeName = JsonUtils.getStringOrNull( m, "type");
        if ( typeName != null) {
            this.type = MessageType.valueOf( typeName.toUpperCase( Locale.US));
        }
        this.priority = m.optInt( "priority", 0);
        String from = JsonUtils.getStringOrNull( m, "from_date");
        if ( from != null) {
            try {
                this.fromDate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US).parse( from);
            }
            catch ( ParseException e) {
                throw new JSONException( "Bad from_date: " + from);
            }
        }
        JSONArray groupList = data.optJSONArray( "Messagegroup");
        if ( groupList != null) {
            for ( int i = 0; i < groupList.length(); i++) {
                String name = JsonUtils.getStringOrNull( groupList.getJSONObject( i), "name");
                if ( name != null) {
                    this.groups.add( name);
                }
            }
        }
    }

    public static JobParser<Message2> getCache() {
        if ( cache == null) {
            cache = new ComponentFactory<Message2>( "messages") {
                @Override
                public Message2 parse( JSONObject component) throws JSONException {
                    return new Message2( component);
                }
            };
        }
        return cache;
    }

    private static SharedPreferences prefs( Context context) {
        return PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext());
    }

    private static boolean hasId( Context context, String key, String id) {
        return prefs( context).getStringSet( key, new HashSet<String>()).contains( id);
    }

    private static void addId( Context context, String key, String id) {
        Set<String> ids = new HashSet<>( prefs( context).getStringSet( key, new HashSet<String>()));
        ids.add( id);
        prefs( context).edit().putStringSet( key, ids).apply();
    }

    public static void markIdRead( Context context, String id) {
        addId( context, READ_IDS, id);
    }

    /**
     * Forgets the read and alerted marks of messages that the server no longer lists.
     */
    public static void pruneReadIds( Context context, List<Message2> messages) {
        Set<String> current = new HashSet<>();
        for ( Message2 m : messages) {
            current.add( m.getId());
        }
        SharedPreferences.Editor editor = prefs( context).edit();
        for ( String key : new String[] { READ_IDS, ALERTED_IDS}) {
            Set<String> ids = new HashSet<>( prefs( context).getStringSet( key, new HashSet<String>()));
            ids.retainAll( current);
            editor.putStringSet( key, ids);
        }
        editor.apply();
    }

    public static void clearData( Context context) {
        prefs( context).edit().remove( READ_IDS).remove( ALERTED_IDS).apply();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void copyFrom( Message2 other) {
        this.id = other.id;
        this.title = other.title;
        this.text = other.text;
        this.type = other.type;
        this.priority = other.priority;
        this.fromDate = other.fromDate;
        this.groups.clear();
        this.groups.addAll( other.groups);
    }

    public int getPriority() {
        return this.priority;
    }

    public Date getFromDate() {
        return this.fromDate;
    }

    public boolean isHighPriority() {
        return this.priority > 0;
    }

    public boolean isRead( Context context) {
        return hasId( context, READ_IDS, this.id);
    }

    public boolean isAlerted( Context context) {
        return hasId( context, ALERTED_IDS, this.id);
    }

    public void markAsRead( Context context) {
        markIdRead( context, this.id);
    }

    public void markAlerted( Context context) {
        addId( context, ALERTED_IDS, this.id);
    }

    public Set<String> getGroupKeys() {
        return this.groups;
    }

    public String[] getGroupNames() {
        return this.groups.isEmpty() ? null : this.groups.toArray( new String[0]);
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    public MessageType getType() {
        return this.type;
    }

    /**
     * Shows the message in the msg_title, msg_date and msg_text views that the layout has.
     *
     * @param summary text cut to two lines (message box, list rows)
     * @param showDate the from-date is shown
     * @param markUnread an unread message's title is bold
     */
    public void bindView( View view, Context context, boolean summary, boolean showDate, boolean markUnread) {
        TextView titleView = view.findViewById( ViewIds.msg_title);
        if ( titleView != null) {
            titleView.setText( this.title);
            titleView.setTypeface( null, markUnread && !isRead( context) ? Typeface.BOLD : Typeface.NORMAL);
        }
        TextView dateView = view.findViewById( ViewIds.msg_date);
        if ( dateView != null) {
            dateView.setVisibility( showDate ? View.VISIBLE : View.GONE);
            dateView.setText( DateFormat.getDateFormat( context).format( this.fromDate));
        }
        TextView textView = view.findViewById( ViewIds.msg_text);
        if ( textView != null) {
            textView.setText( this.text);
            textView.setMaxLines( summary ? 2 : Integer.MAX_VALUE);
        }
    }
}
