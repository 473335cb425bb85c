// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

/** A column of an entry control; its field is a QtyField or the metadata field it shows. */
public class EntryFieldAp extends ControlAp<FieldEdit> {
    private Object field;
    private String lock;
    private boolean fireUpdEvt;

    public Object getField() {
        return field;
    }

    public void setField(Object field) {
        this.field = field;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }
}
