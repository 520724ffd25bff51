/*
 * A process-wide singleton that passes each added Runnable to a cached thread pool and keeps a set
 * of the tasks added and not yet removed. The set is guarded by its own lock, and the pool runs
 * tasks with no order among them.
 */
package net.daum.adam.common;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 요청 작업을 호출한 쓰레드 밖에서 실행한다.
 */
public final class TaskQueue {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile TaskQueue instance = null;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Tasks added and not yet removed; a task removes itself when it is done.
     */
    private final Set<Runnable> running = new HashSet<Runnable>();

    private TaskQueue() {
    }

    public static TaskQueue getInstance() {
        if (instance == null) {
            synchronized (TaskQueue.class) {
                if (instance == null) {
                    instance = new TaskQueue();
                }
            }
        }

        return instance;
    }

    public void add(Runnable task) {
        synchronized (running) {
            running.add(task);
        }
        executor.execute(task);
    }

    /**
     * This only drops the task from the set; a task that is queued or running is not stopped.
     */
    public void remove(Runnable task) {
        synchronized (running) {
            running.remove(task);
        }
    }
}
