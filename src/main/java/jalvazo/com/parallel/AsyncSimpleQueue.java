/*
 * Wraps a fixed thread pool whose daemon threads never keep the JVM alive. runLater hands tasks to
 * the pool, and stop shuts it down for good, after which isAlive returns false.
 */
package jalvazo.com.parallel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs tasks off the calling thread, on a fixed number of daemon threads, until stopped. With one
 * thread the tasks run in the order they were given.
 */
public class AsyncSimpleQueue {

    private ExecutorService executor;

    public AsyncSimpleQueue(int numThreads) {
        // A count below 1 is raised to 1, so new AsyncSimpleQueue(0) still runs tasks on one
        // thread.
        this.executor = Executors.newFixedThreadPool(Math.max(numThreads, 1), runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * A task given after stop() is dropped.
     */
    public void runLater(Runnable task) {
        // A null task is ignored rather than passed to the executor.
        if (task == null) {
            return;
        }

        try {
            this.executor.execute(task);
        } catch (RejectedExecutionException e) {
            // stopped
        }
    }

    public boolean isAlive() {
        return !this.executor.isShutdown();
    }

    /**
     * Waiting tasks are dropped, and a running one is interrupted.
     */
    public void stop() {
        this.executor.shutdownNow();
    }
}
