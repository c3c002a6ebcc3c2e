/*
 * Shows the event records held by a repository in a list and opens a dialog with one record's
 * fields when a row is tapped. The fragment lifecycle calls onCreate before onCreateView, so the
 * adapter and click listener that onCreate builds already exist when onCreateView attaches them to
 * the list. onResume fills the adapter through reloadEvents, and the clear and refresh buttons
 * change the repository and then reload. showEvent passes the tapped record to EventDialogFragment
 * as a six-element string array, and its order must match the dialog's view-id array.
 */
package app.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.analytics.EventRepository;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

public class EventListFragment extends PluginFragmentBase<DebugPlugin> {

    /**
     * Set in onCreate from the application's primary cache; every load, clear and refresh goes
     * through this one instance.
     */
    private EventRepository repository;

    private EventAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;

    private ListView listView;

    /**
     * Replaces the adapter's contents with the repository's current events, so the list shows
     * exactly what the repository holds now; an empty result empties the list and brings up the
     * empty view set in onCreateView.
     */
    private void reloadEvents() {

        List<EventRepository.EventRecord> events = repository.getEvents();

        // Clearing first keeps records that are already shown from appearing twice after a reload.
        adapter.clear();

        for (EventRepository.EventRecord event : events) {
            adapter.add(event);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Packs the record into a Bundle instead of passing the object, so the fragment manager can
     * rebuild the dialog from its arguments alone.
     */
    private void showEvent(EventRepository.EventRecord event) {

        Context context = getActivity();

        Bundle args = new Bundle();
        // Order is positional: index i fills labelIds[i] in EventDialogFragment, so adding or
        // moving a field means changing both arrays together.
        args.putStringArray(EventDialogFragment.EVENT_VALUES, new String[]{
                event.name,

                event.category,
                event.type,
                event.source,
                formatTime(context, event.timestamp),
                event.details
        });

        EventDialogFragment dialog = new EventDialogFragment();
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "EventDialog");
    }


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutIds.debugEventList,
                container,
                false);

        listView = v.findViewById(ViewIds.eventList);
        listView.setEmptyView(v.findViewById(ViewIds.eventListEmpty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        v.findViewById(ViewIds.clearEventsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reloads right after clearing so the list empties at once instead of waiting for
                // the next onResume.
                repository.clearEvents();
                reloadEvents();
            }
        });

        v.findViewById(ViewIds.refreshEventsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh completes through a callback, and the list reloads only when it fires;
                // the result is ignored, so the list reloads whether or not the refresh succeeded.
                repository.refresh(new EventRepository.Listener() {
                    @Override
                    public void onComplete(Result result) {
                        reloadEvents();
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so events recorded while the fragment was in the background show
        // up when it returns.
        reloadEvents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repository = MfrApplication.getInstance()
                .getPrimaryCache();

        // Built once here rather than in onCreateView, so a recreated view reattaches the same
        // adapter and its data.
        adapter = createAdapter();
        itemClickListener = createItemClickListener();
    }

    private EventAdapter createAdapter() {
        return new EventAdapter(getActivity(), LayoutIds.debugEventItem);
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                showEvent(adapter.getItem(position));
            }
        };
    }

    /**
     * The timestamp is read as milliseconds since the epoch, as java.util.Date expects, and
     * formatted in the default locale with a short date and a medium time.
     */
    private static String formatTime(Context context, long timestamp) {

        java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM);
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * Replaces ArrayAdapter's default row rendering, so the text view id passed to super is not
     * used to draw rows.
     */
    private class EventAdapter extends ArrayAdapter<EventRepository.EventRecord> {

        private final int layoutId;

        EventAdapter(@NonNull Context context, int layoutId) {
            super(context, layoutId, ViewIds.eventCategory);
            this.layoutId = layoutId;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View v, @NonNull ViewGroup parent) {
            // A recycled row still holds the previous item's text, which is why every field below
            // is always overwritten.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(layoutId, parent, false);
            }

            EventRepository.EventRecord event = getItem(position);

            // Row numbers are 1-based: position 0 shows "1".
            setViewText(Integer.toString(position + 1), ViewIds.eventPosition, v);

            setViewText(event.name, ViewIds.eventName, v);

            setViewText(event.category, ViewIds.eventCategory, v);

            setViewText(event.type, ViewIds.eventType, v);

            setViewText(event.source, ViewIds.eventSource, v);

            setViewText(formatTime(v.getContext(), event.timestamp), ViewIds.eventTime, v);

            // The row shows only a marker when details exist. Otherwise the text is set to null,
            // which leaves the view empty and also clears a marker left on a recycled row.
            String detailsLabel = null;
            if (event.details != null) {
                detailsLabel = getContext().getString(StringIds.eventDetailsAvailable);
            }

            setViewText(detailsLabel, ViewIds.eventDetails, v);

            return v;
        }
    }

    /**
     * Static, so the fragment manager can recreate it; all its data comes from the arguments set
     * in showEvent.
     */
    public static class EventDialogFragment extends androidx.fragment.app.DialogFragment {

        private static final String EVENT_VALUES = "se.evrivik.lib.mfr.debug.EventDialogFragment.EventValues";

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

            // Expects arguments set by showEvent, with at least as many values as labelIds has
            // entries (six).
            Bundle args = getArguments();
            String[] values = args.getStringArray(EVENT_VALUES);

            View root = getActivity().getLayoutInflater().inflate(LayoutIds.debugEventDialog,
                    null,
                    false);

            int[] labelIds = {
                    ViewIds.eventName,

                    ViewIds.eventCategory,
                    ViewIds.eventType,
                    ViewIds.eventSource,
                    ViewIds.eventTime,
                    ViewIds.eventDetails
            };

            // Pairs the arrays by index: values[0], the name, goes to eventName, and values[4],
            // the formatted time, goes to eventTime.
            for (int i = 0; i < labelIds.length; i++) {
                int id = labelIds[i];
                String value = values[i];

                setViewText(value, id, root);
            }

            // A positive button with a null listener just dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setView(root)
                    .setPositiveButton(StringIds.ok, null)
                    .setCancelable(true)
                    .create();
        }
    }

    /**
     * Shared by the adapter and the dialog; viewId must exist inside v.
     */
    private static void setViewText(String text, int viewId, View v) {
        TextView view = v.findViewById(viewId);
        view.setText(text);
    }
}
