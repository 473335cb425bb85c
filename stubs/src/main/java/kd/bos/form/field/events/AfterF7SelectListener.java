// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
