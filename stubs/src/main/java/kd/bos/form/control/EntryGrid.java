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

    /** Selects a row besides the rows already selected; -1 clears the selection. */
    public void selectRows(int rowIndex) {
        selectRows(rowIndex, false);
    }

    public void selectRows(int rowIndex, boolean focus) {
        if (rowIndex < 0) {
            state().remove("selectRows");
            return;
        }
        int[] rows = java.util.stream.IntStream.concat(java.util.Arrays.stream(getSelectRows()), java.util.stream.IntStream.of(rowIndex))
                .distinct().sorted().toArray();
        state().put("selectRows", rows);
    }

    /** Selects exactly these rows. */
    public void selectRows(int[] rowIndexes, int focusRow) {
        state().put("selectRows", rowIndexes.clone());
    }

    public void setRowLock(boolean lock, int[] rowIndexes) {
        for (int row : rowIndexes) {
            state().put("lock" + row, lock);
        }
    }

    public void setRowBackcolor(String color, int[] rowIndexes) {
        for (int row : rowIndexes) {
            state().put("color" + row, color);
        }
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        state().put(columnKey + "." + property, value);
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
