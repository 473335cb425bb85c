// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Base data is shared by every organisation, so an org's scope holds every row. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.isNotNull("id");
    }
}
