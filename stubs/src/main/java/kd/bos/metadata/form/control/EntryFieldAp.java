// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

/** A column of an entry control; its field is a QtyField or the metadata field it shows. */
public class EntryFieldAp extends ControlAp<FieldEdit> {
    private Object field;

    public Object getField() {
        return field;
    }

    public void setField(Object field) {
        this.field = field;
    }

    /** The operation that locks the column; the stand-in's grids lock cells through setEnable. */
    public void setLock(String lock) {
    }

    /** Edits of the column fire propertyChanged, as every edit does in the stand-in. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
    }
}
