// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.thread;

public class ThreadLifeCycleManager {
    /** A task that cleans up after itself; the stand-in's threads hold nothing to clean. */
    public static Runnable wrapRunnable(Runnable task) {
        return task;
    }
}
