/*
 * Coalesces requests: runLater stores only the newest Runnable and wakes a single worker thread,
 * started on the first request. The worker takes the pending request, hands it to
 * Platform.runLater, and sleeps one period either before or after doing so, as firstSleeping
 * selects. The request and thread fields are shared between callers and the worker under this
 * object's monitor.
 */
package jalvazo.com.fx;

import javafx.application.Platform;

/**
 * Runs requests on the FX thread, at most one per period: a request that comes while another
 * waits replaces it, so requests within one period run once.
 */
public class FXBufferedThread {

    private long period;

    private boolean daemon;

    private boolean firstSleeping;

    private Runnable request;

    private Thread thread;

    public FXBufferedThread(long period, boolean daemon) {
        this.period = period;
        this.daemon = daemon;
        this.firstSleeping = false;
        this.request = null;
        this.thread = null;
    }

    /**
     * With true, a request waits one period before it runs; otherwise the period follows it.
     */
    public synchronized void setFirstSleeping(boolean firstSleeping) {
        this.firstSleeping = firstSleeping;
    }

    public synchronized void runLater(Runnable request) {
        if (request == null) {
            return;
        }

        this.request = request;
        if (this.thread == null) {
            // One worker serves all later requests. A new one is made only after an interruption
            // has cleared this field.
            this.thread = new Thread(() -> this.runRequests());
            this.thread.setDaemon(this.daemon);
            this.thread.start();
        }

        // Wakes the worker if it is waiting in runRequests for a request.
        this.notifyAll();
    }

    private void runRequests() {
        try {
            while (true) {
                boolean firstSleeping;
                synchronized (this) {
                    while (this.request == null) {
                        this.wait();
                    }
                    // This is read under the lock once per round, so a change takes effect from
                    // the next request.
                    firstSleeping = this.firstSleeping;
                }

                if (firstSleeping) {
                    Thread.sleep(this.period);
                }

                Runnable request;
                synchronized (this) {
                    // The request is taken after the first sleep, so one that replaced it during
                    // that sleep is the one that runs. For example, with firstSleeping set and a
                    // 100 ms period, requests at 0, 30 and 60 ms run only the last.
                    request = this.request;
                    this.request = null;
                }
                Platform.runLater(request);

                if (!firstSleeping) {
                    Thread.sleep(this.period);
                }
            }
        } catch (InterruptedException e) {
            // Clearing the field lets the next runLater start a fresh worker.
            synchronized (this) {
                this.thread = null;
            }
        }
    }
}
