// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Orm;

/** Inserts or updates each object with its entries; new rows get their ids in place. No operation runs. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }
}
