package base;

import tasks.TaskInput;

/**
 * A shared singleton used as a task input that no task produces. It is always ready, so the tasks
 * that name it never wait for it, also after {@link #clear()}.
 */
public class BaseSingleton extends TaskInput {

    @Override
    public boolean isStale() {
        return false;
    }
}
