// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;

    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
