/*
 * Serializes tasks over a backing executor: each is queued wrapped in a DispatchRunnable given
 * this executor, and handed on only when none is active.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class TaskRunner {

    /** Runs the tasks one after another, in order, on the given executor. */
    public static final class SerialExecutor implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        private final Executor executor;
        /**
         * Non-null from the moment a task is handed on until scheduleNext runs again, so execute
         * only queues meanwhile.
         */
        private Runnable active;

        public SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        @Override
        public synchronized void execute(Runnable task) {
            tasks.offer(new DispatchRunnable(this, 0, task));
            if (active == null) {
                scheduleNext();
            }
        }

        public synchronized void scheduleNext() {
            active = tasks.poll();
            if (active != null) {
                executor.execute(active);
            }
        }
    }
}
