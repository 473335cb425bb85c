// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.stub.Values;

/**
 * A condition on a property path, joined in place with further conditions by and/or; they are
 * read left to right.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With isExpressValue the value is the path of another property. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.expressValue = isExpressValue;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The joined conditions: {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    /** The values of an in / not in value: a collection, an array or one scalar. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** An expression a data set filter accepts, such as material = 12 and type in ('A','B'). */
    @Override
    public String toString() {
        String s;
        if (cp.endsWith("null")) {
            s = property + " " + cp;
        } else if (expressValue) {
            s = property + " " + cp + " " + value;
        } else if (cp.endsWith("in")) {
            List<Object> vs = values(value);
            s = vs.isEmpty() ? (cp.startsWith("not") ? "1 = 1" : "1 = 0")
                    : property + " " + cp + " (" + vs.stream().map(QFilter::literal).collect(Collectors.joining(",")) + ")";
        } else {
            s = property + " " + cp + " " + literal(value);
        }
        if (nests.isEmpty()) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s);
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        v = Values.pk(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value != null && value.getClass().isArray() ? values(value) : value);
        map.put("expressValue", expressValue);
        List<Object> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new Object[]{nest[0], ((QFilter) nest[1]).toMap()});
        }
        map.put("nests", list);
        return map;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"),
                json.getBooleanValue("expressValue"));
        JSONArray nests = json.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            JSONArray nest = nests.getJSONArray(i);
            filter.nests.add(new Object[]{nest.getString(0), fromJson(nest.getJSONObject(1))});
        }
        return filter;
    }
}
