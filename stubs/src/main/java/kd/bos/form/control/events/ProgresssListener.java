// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
