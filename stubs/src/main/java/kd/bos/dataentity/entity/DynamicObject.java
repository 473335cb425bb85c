// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Orm;
import kd.bos.stub.Values;

/**
 * A data object: values by property name. An unset property reads as its default, a dotted name
 * walks through referenced objects, and "x_id" reads or writes the id of the basedata field x.
 */
public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Used by the stand-in when a form replaces its entity type. */
    public void setDataEntityType(DynamicObjectType type) {
        this.type = type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type != null && type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        if (prop != null) {
            return prop.getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if (name.endsWith("_id") && type != null && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return Values.pk(get(name.substring(0, name.length() - 3)));
        }
        // In this stub any other name, including one the type does not declare or any name when
        // the type is null, reads as null; the platform's DynamicObject instead throws an error
        // when asked for a property its type does not have.
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type != null && type.getProperty(name) == null
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            name = name.substring(0, name.length() - 3);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, Values.convert(type == null ? null : type.getProperty(name), value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Number n = Values.number(get(name));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        Number n = Values.number(get(name));
        return n == null ? 0 : n.intValue();
    }

    public boolean getBoolean(String name) {
        return Values.bool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(get(name));
    }

    public Date getDate(String name) {
        return Values.date(get(name));
    }

    /** A basedata value; an id set in place of the object is loaded and kept. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (!(prop instanceof BasedataProp)) {
            return null;
        }
        DynamicObject ref = Orm.loadRef(((BasedataProp) prop).getBaseEntityId(), v);
        if (ref != null) {
            values.put(name, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values set on this object, by property name. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + "#" + values.get("id");
    }
}
