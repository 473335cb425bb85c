// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.threads;

public class ThreadPools {
    /** Runs the task once on a thread of its own. */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
