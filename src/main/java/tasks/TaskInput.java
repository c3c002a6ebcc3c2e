package tasks;

/**
 * Something tasks wait for. It is stale until started; a task produces it by naming it with
 * {@link DependentTask#addDependent} and starts it when it completes.
 */
public class TaskInput {

    private volatile boolean stale = true;

    public boolean isStale() {
        return stale;
    }

    /**
     * Makes it stale again, so tasks that need it wait for its next start.
     */
    public void clear() {
        stale = true;
    }

    /**
     * Marks it ready and runs the tasks of the queue that now have all their inputs.
     */
    public void start(TaskQueue queue) {
        stale = false;
        queue.runReady();
    }

    /**
     * Marks it ready again on the shared queue.
     */
    public void refresh() {
        start(TaskQueue.getInstance());
    }
}
