// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A deep copy: own values and entry rows are copied, referenced basedata objects are shared. */
    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add((DynamicObject) clone(row));
                }
                v = rowsCopy;
            }
            copy.set(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", 0L);
        }
        copy.setParent(source.getParent());
        return copy;
    }
}
