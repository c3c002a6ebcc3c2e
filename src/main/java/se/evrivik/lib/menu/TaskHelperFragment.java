package se.evrivik.lib.menu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import app.log.Logger;

/**
 * A headless Fragment that holds task results for
 * client Fragments. Results are delivered directly
 * to a client that is attached, or kept until the
 * client attaches again.
 */
public class TaskHelperFragment extends Fragment
{
    private static final String HELPER_TAG = "TaskHelper";
    private static final String CLIENT_FRAGMENT_ID = "TaskHelperClientFragmentId";
    private static final String RESULT_KEY = "TaskHelperResult_";
    private static final String RESULT_KEYS = "TaskHelperResults";
    private static final String DIALOG_KEY = "TaskHelperActiveDialogTags";
    private static final String DIALOG_ARG_MESSAGE =
            "se.evrivik.lib.mfr.TaskHelper.BusyDialog.FragmentArgMessage";
    private static final String DIALOG_TAG_FORMAT =
            "se.evrivik.lib.mfr.TaskHelper.BusyDialog.%d";

    private final SparseArray<TaskSlot> taskResults = new SparseArray<>();
    private ArrayList<String> activeDialogTags = new ArrayList<>();


    /**
     * Returns the helper registered with the supplied
     * FragmentManager, adding a new one if none exists.
     *
     * @param fm The FragmentManager holding the helper.
     *
     * @return the helper instance.
     */
    public static TaskHelperFragment getInstance(FragmentManager fm)
    {
        // The tag lookup is what makes this idempotent per FragmentManager, so repeated calls
        // return the same helper and the results it holds.
        TaskHelperFragment helper = (TaskHelperFragment) fm.findFragmentByTag(HELPER_TAG);

        if (helper == null)
        {
            helper = new TaskHelperFragment();
            // The helper holds results across configuration changes, so it must outlive the
            // activity recreation that would otherwise discard taskResults.
            helper.setRetainInstance(true);
            // The helper is headless, so it is added by tag with no container view.
            fm.beginTransaction().add(helper, HELPER_TAG).commit();
        }
        return (helper);
    }


    /**
     * Creates a new client ID.
     *
     * @param savedInstanceState For reloading saved
     *     instance states. This may be null if no previous
     *     instance state exists.
     *
     * @return the new ID.
     */
    public TaskClientId createClientId(Bundle savedInstanceState)
    {
        TaskClientId id;

        // Without saved state a fresh ID is taken from the process-wide counter; with saved state
        // the stored ID is reused so the client finds its old slot and held results.
        if (savedInstanceState == null)
            id = new TaskClientId();
        else
        {
            int value = savedInstanceState.getInt(CLIENT_FRAGMENT_ID);
            id = new TaskClientId(value);
        }
        return (id);
    }


    /**
     * Saves the held results and the active dialog tags.
     */
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // Each slot is stored under RESULT_KEY plus its client ID, for example
        // "TaskHelperResult_3", and the IDs are stored separately so onCreate knows which keys to read
        // back.
        int len = taskResults.size();
        int indices[] = new int[len];

        for (int i = 0; i < taskResults.size(); ++i)
        {
            indices[i] = taskResults.keyAt(i);
            TaskSlot slot = taskResults.valueAt(i);
            String key = RESULT_KEY + indices[i];
            // Only the queued results are parcelled; the client Fragment reference is never
            // written, so a restored slot starts detached until attachFragment runs.
            out.putParcelable(key, slot);
        }
        out.putIntArray(RESULT_KEYS, indices);
        out.putStringArrayList(DIALOG_KEY, activeDialogTags);
    }


    /**
     * Removes the busy dialog of the supplied client
     * ID from view.
     *
     * @param id The client's ID, used to find its
     *         busy dialog.
     */
    public void dismissBusyDialog(TaskClientId id, FragmentManager fm)
    {
        // A null manager falls back to getParentFragmentManager(), the same fallback showBusyDialog uses, so show and
        // dismiss look in the same place.
        if (fm == null)
            fm = getParentFragmentManager();
        String tag = BusyDialogFragment.dialogTag(id);
        // The tag is cleared before the dialog is looked up, so a dialog that is not currently
        // showing closes itself in onResume once it resumes.
        setDialogActive(tag, false);
        BusyDialogFragment dialog = (BusyDialogFragment) fm.findFragmentByTag(tag);

        // Dismissal is only attempted when the dialog is found and isAdded() is true; otherwise the
        // cleared tag alone is relied on.
        if ((dialog != null) && (dialog.isAdded()))
            dialog.dismiss();
    }


    /**
     * Detaches the supplied client Fragment so results
     * for its ID are held until it attaches again.
     *
     * @param id The client's ID.
     */
    public void detachFragment(Fragment fragment, TaskClientId id)
    {
        // Unknown IDs are ignored. The slot stays, so later results are queued instead of logged
        // and dropped.
        TaskSlot slot = taskResults.get(id.getId());

        if (slot != null)
            slot.setFragment(null);
    }


    /**
     * Attaches the supplied client Fragment and
     * delivers any results held for its ID to it.
     *
     * @param id The client's ID.
     */
    public void attachFragment(Fragment fragment, TaskClientId id)
    {
        // The first attach only registers the client, since there is nothing to deliver yet.
        TaskSlot slot = taskResults.get(id.getId());

        if (slot == null)
        {
            slot = new TaskSlot();
            slot.setFragment(fragment);
            taskResults.put(id.getId(), slot);
        }
        else
        {
            slot.setFragment(fragment);
            Collection<TaskResult> list = slot.getResults();
            // Held results are replayed in the order they were added, then cleared, so each is
            // delivered exactly once.
            for (TaskResult result : list)
            {
                fragment.onActivityResult(
                      result.getRequestCode(),
                      result.getResultCode(),
                      result.getData());
            }
            slot.clearResults();
        }
    }


    /**
     * Delivers a task result to the client Fragment
     * registered for the ID. If that client is not
     * attached, the result is kept until it attaches.
     *
     * @param clientId The client's ID.
     */
    public void deliverResult(
            TaskClientId clientId,
            int requestCode,
            int resultCode,
            Intent data)
    {
        // A result is only kept if the client has attached at least once; before that, or after
        // removeTaskResult, it is logged and discarded.
        TaskSlot slot = taskResults.get(clientId.getId());

        if (slot != null)
        {
            Fragment fragment = slot.getFragment();

            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
            else
                slot.addResult(
                        new TaskResult(
                                requestCode,
                                resultCode,
                                data));
        }
        else
            Logger.warn("No fragment registered for task result to id: " +
                                 clientId.getId());
    }


    /**
     * Removes a task result.
     */
    public void removeTaskResult(TaskClientId id)
    {
        // After removal, results for this ID are no longer kept, and a later attachFragment starts
        // a fresh empty slot.
        taskResults.remove(id.getId());
    }


    /**
     * Sets the existence of a dialog specified by
     * its unique tag.
     *
     * @param tag The dialog's identifying tag.
     *
     * @param active Set this to true if the dialog
     *     is open, false if it is closed.
     */
    public void setDialogActive(String tag, boolean active)
    {
        if (active)
        {
            // The contains check keeps the list free of duplicates, so one remove call is enough
            // to clear a tag.
            if (!activeDialogTags.contains(tag))
                activeDialogTags.add(tag);
        }
        else
            activeDialogTags.remove(tag);
    }


    /**
     * Shows a non-cancelable 'please wait' dialog
     * over the client Fragment's View.
     *
     * @param message A message to display inside
     *         the dialog.
     *
     * @param id The client's ID, used to tag the
     *         dialog so it can be dismissed later.
     */
    public void showBusyDialog(
            String message,
            TaskClientId id,
            FragmentManager fm)
    {
        if (fm == null)
            fm = getParentFragmentManager();
        String tag = BusyDialogFragment.dialogTag(id);
        // The tag is marked active before the dialog is shown so that the dialog's own onResume check
        // does not close it at once.
        setDialogActive(tag, true);
        BusyDialogFragment dialog = new BusyDialogFragment();
        Bundle args = new Bundle();
        args.putString(DIALOG_ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.show(fm, tag);
    }


    /**
     * Restores the held results and the active dialog tags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            int indices[] = savedInstanceState.getIntArray(RESULT_KEYS);

            taskResults.clear();
            // This assumes RESULT_KEYS was written by onSaveInstanceState; a Bundle without it gives a null array
            // and this loop fails.
            for (int index : indices)
            {
                if (index >= TaskClientId.nextId)
                    TaskClientId.nextId = index + 1;
                String key = RESULT_KEY + index;
                TaskSlot slot = savedInstanceState.getParcelable(key);
                taskResults.put(index, slot);
            }
            // Tags of dialogs still open across recreation come back here, so restored dialogs
            // pass the onResume check and stay shown.
            activeDialogTags =
                    savedInstanceState.getStringArrayList(DIALOG_KEY);
        }
    }


    /**
     * Writes the supplied client's ID to a Bundle
     * so that createClientId can restore it.
     */
    public void writeClientId(Bundle out, TaskClientId id)
    {
        out.putInt(CLIENT_FRAGMENT_ID, id.getId());
    }


    /**
     * Returns true if a dialog specified by its unique
     * tag is marked as active.
     */
    public boolean isDialogActive(String tag)
    {
        return (activeDialogTags.contains(tag));
    }


    /**
     * Shows a non-cancelable 'please wait' dialog
     * over the client Fragment's View.
     *
     * @param messageRes A string resource ID of the message
     *         to display inside the dialog.
     *
     * @param id The client's ID, used to tag the
     *         dialog so it can be dismissed later.
     */
    public void showBusyDialogRes(
            int messageRes,
            TaskClientId id,
            FragmentManager fm)
    {
        String message = getString(messageRes);
        showBusyDialog(message, id, fm);
    }


    /**
     * Holds the queued results of one client plus a reference to the attached client Fragment,
     * which is null while the client is detached.
     */
    private static class TaskSlot implements Parcelable
    {
        public static final Parcelable.Creator<TaskSlot> CREATOR =
                new Parcelable.Creator<TaskSlot>()
                {
                    public TaskSlot createFromParcel(Parcel in)
                    {
                        return new TaskSlot(in);
                    }


                    public TaskSlot[] newArray(int size)
                    {
                        return new TaskSlot[size];
                    }
                };
        private final ArrayList<TaskResult> results =
                new ArrayList<TaskResult>();
        private Fragment fragment;


        /**
         * Only the result list is read back, matching writeToParcel; fragment stays null.
         */
        private TaskSlot(Parcel in)
        {
            results.clear();
            in.readTypedList(results, TaskResult.CREATOR);
        }


        public TaskSlot()
        {
        }


        public void addResult(TaskResult result)
        {
            results.add(result);
        }


        public void clearResults()
        {
            results.clear();
        }


        public Fragment getFragment()
        {
            return (fragment);
        }


        /**
         * The live list is returned, not a copy; callers must not hold it across clearResults.
         */
        public Collection<TaskResult> getResults()
        {
            return (results);
        }


        @Override
        public int describeContents()
        {
            return (0);
        }


        public void setFragment(Fragment fragment)
        {
            this.fragment = fragment;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeTypedList(results);
        }
    }


    private static class TaskResult implements Parcelable
    {
        public static final Parcelable.Creator<TaskResult> CREATOR =
                new Parcelable.Creator<TaskResult>()
                {
                    public TaskResult createFromParcel(Parcel in)
                    {
                        return new TaskResult(in);
                    }


                    public TaskResult[] newArray(int size)
                    {
                        return new TaskResult[size];
                    }
                };
        private final int requestCode;
        private final int resultCode;
        private final Intent data;


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(requestCode);
            dest.writeInt(resultCode);
            // The Intent is written with writeParcelable so a null Intent is preserved and read
            // back as null.
            dest.writeParcelable(data, 0);
        }


        private TaskResult(Parcel in)
        {
            requestCode = in.readInt();
            resultCode = in.readInt();
            // A null class loader makes the platform class loader resolve the Intent, which is
            // enough because Intent is a framework class.
            data = in.readParcelable(null);
        }


        public TaskResult(int requestCode, int resultCode, Intent data)
        {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }


        public Intent getData()
        {
            return (data);
        }


        public int getRequestCode()
        {
            return (requestCode);
        }


        public int getResultCode()
        {
            return (resultCode);
        }


        @Override
        public int describeContents()
        {
            return (0);
        }
    }


    /**
     * Identifies a task client.
     */
    public static class TaskClientId
    {
        /**
         * IDs start at 1; restored IDs come from saved state rather than this counter, and the
         * counter is moved past every restored ID so a newly issued one does not repeat it.
         */
        private static int nextId = 1;
        private int id;


        private TaskClientId()
        {
            id = nextId++;
        }


        private TaskClientId(int id)
        {
            this.id = id;
            if (id >= nextId)
                nextId = id + 1;
        }


        private int getId()
        {
            return (id);
        }
    }


    /**
     * A non-cancelable busy dialog shown over the
     * hosting activity.
     */
    public static class BusyDialogFragment extends DialogFragment
    {

        /**
         * Creates the dialog Fragment tag for the
         * supplied client ID.
         *
         * @param clientId The ID of the client
         *         showing the dialog.
         *
         * @return The full dialog Fragment tag for
         *     the requested busy dialog.
         */
        public static String dialogTag(TaskClientId clientId)
        {
            // Locale.US keeps the digits ASCII, so the same ID always gives the same tag whatever
            // the device locale.
            String tag = String.format(
                    Locale.US,
                    DIALOG_TAG_FORMAT,
                    clientId.getId());
            return (tag);
        }


        @Override
        public void onResume()
        {
            super.onResume();
            // This assumes the host activity is a PluginHostActivity; any other host throws
            // ClassCastException here.
            PluginHostActivity activity = (PluginHostActivity) getActivity();
            TaskHelperFragment helper = activity.getProgressFragment();

            //Close the dialog if the helper doesn't say it should be active
            if ((helper != null) && (!helper.isDialogActive(getTag())))
                dismiss();
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            Bundle args = getArguments();
            String message = args.getString(DIALOG_ARG_MESSAGE);

            if (message != null)
                dialog.setTitle(message);
            // Both cancel paths are disabled so only dismissBusyDialog, or the onResume check, can close
            // the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return (dialog);
        }

    }
}
