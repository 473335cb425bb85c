/*
 * Finds the enabled purchase groups (type CGZ) an org may use, and from them the operator record
 * linking a user to one of those groups. getDefaultOperatorAndGroupByOrg first collects group ids
 * through getOperatorGroupByOrg and getPurchaseGroups, then looks up the user's operator record
 * restricted to those ids.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>
 * 采购组工具类
 */
public class OperatorGroupHelper {

    /** 业务组类型：采购组 */
    private static final String PURCHASE_GROUP_TYPE = "CGZ";

    /**
     * <p>
     * 取组织可用的采购组
     * @param orgId 采购组织ID
     * @return 采购组ID
     */
    public static List<Long> getOperatorGroupByOrg(Long orgId) {
        // getPurchaseGroups loads only the id field, so each primary key is cast straight to Long.
        List<Long> groupIds = new ArrayList<>(16);
        for (DynamicObject group : getPurchaseGroups(orgId)) {
            groupIds.add((Long) group.getPkValue());
        }
        return groupIds;
    }

    /**
     * <p>
     * 取当前用户在组织采购组中的业务员及其采购组
     * @param orgId 采购组织ID
     * @param userId 用户ID
     * @return key:operator（业务员）、operatorgroup（采购组），找不到时为空Map
     */
    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId) {
        Map<String, DynamicObject> result = new HashMap<>(4);
        List<Long> groupIds = getOperatorGroupByOrg(orgId);
        // The operator must be this user, not marked invalid, and belong to one of the org's
        // purchase groups.
        QFilter filter = new QFilter("operator", "=", userId);
        filter.and(new QFilter("invalid", "=", Boolean.FALSE));
        filter.and(new QFilter("operatorgrpid", "in", groupIds));
        DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", new QFilter[]{filter});
        if (operator != null) {
            result.put("operator", operator);
            // The group is the operator record's own operatorgrpid reference, so it is always one
            // of groupIds.
            result.put("operatorgroup", operator.getDynamicObject("operatorgrpid"));
        }
        return result;
    }

    private static DynamicObject[] getPurchaseGroups(Long orgId) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter.and(new QFilter("operatorgrouptype", "=", PURCHASE_GROUP_TYPE));
        // getBaseDataFilter limits the groups to those the base-data control of bd_operatorgroup
        // makes available to orgId.
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId));
        return BusinessDataServiceHelper.load("bd_operatorgroup", "id", new QFilter[]{filter});
    }
}
