/*
 * Runs database work on one shared background thread: the static dispatcher forwards each action
 * to a single-thread executor, so queued tasks run one at a time, in order.
 */
package app.transaction;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.support.ThreadUtils;

final class DbExecutors extends ThreadUtils {
    static final SingleThreadDispatcher executor = new SingleThreadDispatcher();

    static class SingleThreadDispatcher extends BlockingExecutor {
        private final Executor executor = Executors.newSingleThreadExecutor();

        private SingleThreadDispatcher() {
        }

        @Override
        public void execute(Runnable action) {
            executor.execute(action);
        }
    }
}
