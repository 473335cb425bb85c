// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.stub.Controls;
import kd.bos.stub.Meta;

/** An entry control as designed: its columns are the items. */
public class EntryAp extends ControlAp<EntryGrid> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The control's metadata as the client gets it: id and the columns with key, caption and range. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("id", item.getId());
            column.put("key", item.getKey());
            column.put("caption", item.getName() == null ? item.getKey() : item.getName().toString());
            Object field = item instanceof EntryFieldAp ? ((EntryFieldAp) item).getField() : null;
            column.put("dataScope", field instanceof QtyField ? ((QtyField) field).getDataScope() : null);
            columns.add(column);
        }
        control.put("columns", columns);
        return control;
    }

    /** The runtime grid: one edit per column, bound to this entry. */
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        for (ControlAp<?> item : items) {
            Object field = item instanceof EntryFieldAp ? ((EntryFieldAp) item).getField() : null;
            grid.getItems().add(field instanceof Meta.Field ? Controls.edit((Meta.Field) field, getKey())
                    : Controls.edit(item.getKey(), field instanceof QtyField ? "qty" : "text", getKey()));
        }
        return grid;
    }
}
