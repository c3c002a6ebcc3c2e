package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each added task, in the order added, as soon as none of its inputs is stale. Tasks run on
 * the thread that adds them or that starts their last input.
 */
public class TaskQueue {

    private static TaskQueue instance;

    private final List<DependentTask> waiting = new ArrayList<>();

    /**
     * @return The shared queue.
     */
    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public void add(DependentTask task) {
        synchronized (this) {
            task.queue = this;
            waiting.add(task);
        }
        runReady();
    }

    /**
     * Runs the waiting tasks whose inputs are all ready.
     */
    void runReady() {
        while (true) {
            DependentTask next = null;
            synchronized (this) {
                for (DependentTask task : waiting) {
                    if (task.isReady()) {
                        next = task;
                        break;
                    }
                }
                if (next == null) {
                    return;
                }
                waiting.remove(next);
            }
            next.execute();
        }
    }
}
