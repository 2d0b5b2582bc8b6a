/*
 * A 128-slot ring buffer of tasks plus one extra lastScheduledTask slot, which other queues can
 * steal from. The owner adds tasks with offer and removes them with poll. Other queues call
 * stealFrom, which takes the first mode-1 task from the buffer, or failing that the
 * lastScheduledTask. Shared counters change through field updaters because several threads act on
 * one instance. offer advances producerIndex without compare-and-set, so it relies on one thread
 * offering at a time.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class WorkQueue {

    public static final AtomicReferenceFieldUpdater lastScheduledTaskUpdater = AtomicReferenceFieldUpdater.newUpdater(
            unnamed.WorkQueue.class, Object.class, "lastScheduledTask");
    public static final AtomicIntegerFieldUpdater producerIndexUpdater = AtomicIntegerFieldUpdater.newUpdater(unnamed.WorkQueue.class, "producerIndex");
    public static final AtomicIntegerFieldUpdater consumerIndexUpdater = AtomicIntegerFieldUpdater.newUpdater(unnamed.WorkQueue.class, "consumerIndex");
    public static final AtomicIntegerFieldUpdater blockingTasksInBufferUpdater = AtomicIntegerFieldUpdater.newUpdater(
            unnamed.WorkQueue.class, "blockingTasksInBuffer");
    /**
     * A slot is found as index & 127 and is null when empty.
     */
    public final AtomicReferenceArray<Task> buffer = new AtomicReferenceArray(128);

    private volatile Object lastScheduledTask = null;

    private volatile int producerIndex = 0;

    private volatile int consumerIndex = 0;

    private volatile int blockingTasksInBuffer = 0;


    public final Task offer(Task task) {
        // Mode-1 tasks are counted so that stealFrom can skip a queue holding none.
        if (task.taskContext.getTaskMode() == 1) {
            blockingTasksInBufferUpdater.incrementAndGet(this);
        }
        // With 127 tasks outstanding the queue is full and the task is handed back, while null
        // means it was accepted; for example, indices 200 and 73 differ by 127.
        if (producerIndex - consumerIndex == 127) {
            return task;
        }
        int i = producerIndex & 127;
        // Waits until a consumer that has already claimed this slot clears it, because poll
        // advances consumerIndex before nulling the slot.
        while (buffer.get(i) != null) {
            Thread.yield();
        }
        // The slot is written before producerIndex advances, so a consumer that sees the new index
        // finds the task.
        buffer.lazySet(i, task);
        producerIndexUpdater.incrementAndGet(this);
        return null;
    }

    public final int size() {
        // Counts a held lastScheduledTask as one more task.
        return lastScheduledTask != null ? (producerIndex - consumerIndex) + 1 : producerIndex - consumerIndex;
    }

    public final Task poll() {
        while (true) {
            int consumerIndex = this.consumerIndex;
            // Indices are compared by difference, so the check still works after int wraparound.
            if (consumerIndex - producerIndex == 0) {
                return null;
            }
            int i = consumerIndex & 127;
            // The compare-and-set gives this index to exactly one caller, and losers retry with a
            // fresh index.
            if (consumerIndexUpdater.compareAndSet(this, consumerIndex, consumerIndex + 1)) {
                Task andSet = buffer.getAndSet(i, null);
                // A null slot was already taken by stealFrom, which clears slots without moving
                // consumerIndex.
                if (andSet == null) {
                    continue;
                }
                if (andSet.taskContext.getTaskMode() == 1) {
                    blockingTasksInBufferUpdater.decrementAndGet(this);
                }
                return andSet;
            }
        }
    }

    /**
     * Returns -1 when a task moved into this queue's lastScheduledTask; otherwise it returns
     * tryStealLastScheduled's result.
     */
    public final long stealFrom(WorkQueue workQueue) {
        // Both indices are read once, so tasks added during the scan are not seen.
        int i = workQueue.consumerIndex;
        int i2 = workQueue.producerIndex;
        AtomicReferenceArray atomicReferenceArray = workQueue.buffer;
        while (true) {
            if (i == i2) {
                break;
            }
            int i3 = i & 127;
            // Stops scanning once the victim holds no mode-1 tasks.
            if (workQueue.blockingTasksInBuffer == 0) {
                break;
            }
            Task task = (Task) atomicReferenceArray.get(i3);
            if (task != null && task.taskContext.getTaskMode() == 1) {
                do {
                    // Retries while the slot still holds the same task; if another thread took it,
                    // the scan moves to the next slot.
                    if (atomicReferenceArray.compareAndSet(i3, task, null)) {
                        blockingTasksInBufferUpdater.decrementAndGet(workQueue);
                        // The stolen task becomes this queue's lastScheduledTask, and any task it
                        // displaces is re-offered to this buffer.
                        Task task2 = (Task) lastScheduledTaskUpdater.getAndSet(this, task);
                        if (task2 != null) {
                            offer(task2);
                        }
                        return -1L;
                    }
                } while (atomicReferenceArray.get(i3) == task);
            }
            i++;
        }
        // Passing true lets only a mode-1 lastScheduledTask be taken.
        return tryStealLastScheduled(workQueue, true);
    }

    public final long tryStealLastScheduled(unnamed.WorkQueue workQueue, boolean z) {
        while (true) {
            Object obj = workQueue.lastScheduledTask;
            if (obj == null) {
                // -2 means there is nothing to steal.
                return -2L;
            }
            if (z && ((Task) obj).taskContext.getTaskMode() != 1) {
                return -2L;
            }
            SchedulerSettings.timeSource.getClass();
            // A task is stolen only after it has waited at least workStealingResolutionNs;
            // otherwise the remaining wait is returned, so a resolution of 100000 and an age of
            // 40000 return 60000.
            long nanoTime = System.nanoTime() - ((Task) obj).submissionTime;
            long j = SchedulerSettings.workStealingResolutionNs;
            if (nanoTime < j) {
                return j - nanoTime;
            }
            AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = lastScheduledTaskUpdater;
            do {
                // If the victim's slot now holds another task, the outer loop re-reads it and
                // checks again.
                if (atomicReferenceFieldUpdater.compareAndSet(workQueue, obj, null)) {
                    Task task = (Task) obj;
                    Task task2 = (Task) lastScheduledTaskUpdater.getAndSet(this, task);
                    if (task2 != null) {
                        offer(task2);
                    }
                    return -1L;
                }
            } while (atomicReferenceFieldUpdater.get(workQueue) == obj);
        }
    }
}
