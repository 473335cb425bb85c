// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

/** The grid of an entry; its items are the column controls, its selection lives with the page. */
public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        int[] rows = (int[]) state().get("selectRows");
        return rows == null ? new int[0] : rows.clone();
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
    }
}
