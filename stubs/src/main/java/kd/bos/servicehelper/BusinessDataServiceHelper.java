// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

/** Whole objects, entries and referenced basedata included; unknown select fields are ignored. */
public class BusinessDataServiceHelper {
    /** A new object with the field defaults of its metadata. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(Meta.type(entityName));
        Meta.applyDefaults(Meta.form(entityName), obj);
        return obj;
    }

    /**
     * selectProperties is ignored here, so whole objects with every field come back, unlike the
     * platform's load, which fills only the named properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Orm.loadRef(entityName, pk);
    }

    /**
     * No cache here: each call reads the store afresh, where the platform may serve the object
     * from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Orm.loadRef(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Orm.loadRef(type.getName(), pk);
    }

    /** The first object passing the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> objs = Orm.load(entityName, filters);
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        Orm.load(entityName, filters).forEach(obj -> map.put(obj.getPkValue(), obj));
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

}
