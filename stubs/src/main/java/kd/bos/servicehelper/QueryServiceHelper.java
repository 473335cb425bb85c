// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Orm;

/** Flat rows, one per entry row when an entry field is named, columns by alias or path. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        ListDataSet rows = Orm.query(entityName, selectFields, filters, orderBys, -1);
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<String> names = rows.names();
        for (String name : names) {
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(name);
            type.addProperty(p);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] values : rows.rows()) {
            DynamicObject row = result.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(names.get(i), values[i]);
            }
        }
        return result;
    }

    /**
     * This stub ignores algoKey, which the platform's queryDataSet takes as the key of the algo
     * query it starts; here it runs the same Orm query as query.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Orm.query(entityName, selectFields, filters, orderBys, -1);
    }
}
