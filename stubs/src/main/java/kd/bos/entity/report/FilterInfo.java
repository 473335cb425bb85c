// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.report;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Values;

/** The report's filter: the values of its filter fields, and filters on the result's fields. */
public class FilterInfo {
    private final Map<String, Object> values;
    private final List<QFilter> headFilters;

    public FilterInfo(Map<String, Object> values, List<QFilter> headFilters) {
        this.values = values;
        this.headFilters = headFilters;
    }

    /** Text of a field; null when empty. */
    public String getString(String key) {
        Object v = values.get(key);
        return v == null || v.toString().isEmpty() ? null : v.toString();
    }

    public boolean getBoolean(String key) {
        return Values.bool(values.get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = values.get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
