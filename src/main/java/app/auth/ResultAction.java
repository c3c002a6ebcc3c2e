/*
 * Turns a download task's outcome into an activity result for the held TaskHelperFragment.
 * Completion delivers RESULT_OK and cancellation RESULT_CANCELED, with the same client id, request
 * code and intent in both cases.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

import se.evrivik.lib.menu.TaskHelperFragment;

public class ResultAction implements DownloadTask
{
    private final TaskHelperFragment taskHelperFragment;

    private final TaskHelperFragment.TaskClientId taskClientId;

    private final int requestCode;

    /**
     * Delivered unchanged on cancellation as well as on completion.
     */
    private final Intent resultIntent;


    public ResultAction( TaskHelperFragment taskHelperFragment, TaskHelperFragment.TaskClientId taskClientId,
                         int requestCode, Intent resultIntent )
    {
        this.taskHelperFragment = taskHelperFragment;
        this.taskClientId = taskClientId;
        this.requestCode = requestCode;
        this.resultIntent = resultIntent;
    }

    @Override
    public void onCancelled()
    {
        taskHelperFragment.deliverResult( taskClientId, requestCode, Activity.RESULT_CANCELED, resultIntent );
    }

    @Override
    public void onCompleted()
    {
        taskHelperFragment.deliverResult( taskClientId, requestCode, Activity.RESULT_OK, resultIntent );
    }
}
