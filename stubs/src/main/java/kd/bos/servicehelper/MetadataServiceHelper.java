// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
