// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/** While started, the runtime ticks onProgress after every request until stop(). */
public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void start() {
        state().put("running", Boolean.TRUE);
    }

    public void stop() {
        state().put("running", Boolean.FALSE);
    }
}
