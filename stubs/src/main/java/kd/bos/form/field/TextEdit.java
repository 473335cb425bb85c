// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    /** The field's button: a click reaches the listener's click with this edit as source. */
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
