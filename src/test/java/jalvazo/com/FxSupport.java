/*
 * Test helper that starts the JavaFX runtime once, keeping it alive after windows close, then runs
 * callables on the FX thread and waits for their results. waitFor builds on call to poll a
 * condition every 50 ms.
 */
package jalvazo.com;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the FX toolkit once for all tests and runs their steps on the FX thread.
 */
public final class FxSupport {

    private static final long TIMEOUT = 15000; // msec.

    private static boolean started = false;

    private FxSupport() {
        // do nothing
    }

    private static synchronized void start() {
        if (!started) {
            // Without this, closing the last window would end the FX runtime for the tests that
            // follow.
            Platform.setImplicitExit(false);
            Platform.startup(() -> {
                // do nothing
            });
            started = true;
        }
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        start();
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // An exception from the callable comes back wrapped in an ExecutionException. A step that
        // takes longer than 15 s throws a TimeoutException.
        return task.get(TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls the condition on the FX thread until it holds, and fails after the timeout.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!call(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
