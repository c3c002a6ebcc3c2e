package tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A task that a {@link TaskQueue} runs once its inputs are ready. It ends with {@link #complete()},
 * which starts its dependents and reports success, or with {@link #onFailure()}, which leaves the
 * dependents stale and reports the failure.
 */
public abstract class DependentTask {

    /**
     * Told how the task ended.
     */
    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    private final List<TaskInput> inputs = new ArrayList<>();
    private final List<TaskInput> dependents = new ArrayList<>();
    private Callback callback;
    TaskQueue queue;

    /**
     * Does the work; it ends later with {@link #complete()} or {@link #onFailure()}.
     */
    protected abstract void execute();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Adds inputs that must be ready before the task runs.
     */
    public void setInputs(TaskInput... inputs) {
        Collections.addAll(this.inputs, inputs);
    }

    /**
     * Adds an output that the task starts when it completes.
     */
    public void addDependent(TaskInput dependent) {
        dependents.add(dependent);
    }

    boolean isReady() {
        for (TaskInput input : inputs) {
            if (input.isStale()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the task with success: its dependents start, then the callback is told.
     */
    public void complete() {
        TaskQueue target = queue != null ? queue : TaskQueue.getInstance();
        for (TaskInput dependent : dependents) {
            dependent.start(target);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Ends the task with failure.
     */
    public void onFailure() {
        if (callback != null) {
            callback.onFailure();
        }
    }
}
