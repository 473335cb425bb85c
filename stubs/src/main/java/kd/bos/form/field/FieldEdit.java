// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit of a field, on the header or (with an entry key) in an entry grid. */
public class FieldEdit extends Control {
    private String entryKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
