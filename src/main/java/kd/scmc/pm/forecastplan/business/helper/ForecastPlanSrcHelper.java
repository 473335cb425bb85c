/*
 * Saves a batch of forecast plan source bills built from caller maps keyed by a caller-chosen
 * Long, and returns one result map per key. saveForecastPlanSrc first runs validateParams and
 * drops the keys that failed from the caller's map. It then builds a pm_forecastplansrc
 * DynamicObject for each remaining key, with reserved database ids, a date column JSON and default
 * status and audit fields. Bill numbers come from the code rule service, and only bills that got
 * one are passed to SaveServiceHelper.save. Each result holds either issuccess false with a
 * message, or issuccess true with the saved primary key as successid.
 */
package kd.scmc.pm.forecastplan.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.forecastplan.common.enums.SplitStatusEnums;

public class ForecastPlanSrcHelper {
    /**
     * Parameter key inside an entry map; its value, a map from date column to quantity, is stored
     * whole as JSON instead of being set as a field.
     */
    private static final String PARAM_KEY_ENTRY_DATE_QTY = "entry_date_qty";
    private static final String RESULT_KEY_ISSUCCESS = "issuccess";
    private static final String RESULT_KEY_SUCCESSID = "successid";
    private static final String RESULT_KEY_MESSAGE = "message";

    /**
     * 保存预测计划来源单据
     * 保存前强校验：采购组织、预测计划方案、计划开始日期、日期列（根据预测计划方案和计划开始日期生成的）都不能为空
     */
    public static Map<Long, Map<String, Object>> saveForecastPlanSrc(Map<Long, Map<String, Object>> inputParamMap) {
        // A null or empty input yields null rather than an empty map, so callers must null-check
        // the return.
        if (inputParamMap == null || inputParamMap.isEmpty()) {
            return null;
        }
        int size = inputParamMap.size();
        Map<Long, Map<String, Object>> results = new HashMap<>(size);
        // 先校验参数

        Map<Long, Map<String, Object>> validateResult = validateParams(inputParamMap);

        // When every key fails validation, nothing is built, numbered or saved, and the validation
        // failures are the whole answer.
        if (validateResult != null && validateResult.size() == inputParamMap.size()) {
            return validateResult;
        }
        if (validateResult != null && !validateResult.isEmpty()) {
            //校验不通过的数据不入库
            validateResult.keySet().forEach(uniqueKey -> {
                inputParamMap.remove(uniqueKey);
            });
            results.putAll(validateResult);
        }
        //不用再校验了
        int addNewSize = inputParamMap.size();
        List<DynamicObject> bills = new ArrayList<>(addNewSize);
        Map<Long, Long> pkAndUniqueKeyMapping = new HashMap<>(addNewSize);
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("pm_forecastplansrc");
        String alias = entityType.getAlias();
        // One id is reserved per remaining bill and handed out in the map's iteration order.
        // pkAndUniqueKeyMapping records which caller key owns each id, because the save result
        // reports only primary keys.
        long[] pkIds = DB.genLongIds(alias, addNewSize);
        int pkIdIndex = 0;
        for (Map.Entry<Long, Map<String, Object>> paramEntry : inputParamMap.entrySet()) {
            DynamicObject bill = new DynamicObject(entityType);
            Map<String, Object> param = paramEntry.getValue();
            Long uniqueKey = paramEntry.getKey();
            long pkId = pkIds[pkIdIndex++];
            bill.set("id", pkId);
            pkAndUniqueKeyMapping.put(pkId, uniqueKey);
            // These casts rely on validateParams having rejected a null scheme and date; a value
            // of another type throws ClassCastException here.
            Long schemeId = (Long) param.get("forecastplanscheme");
            Date date = (Date) param.get("planstartdate");
            List<String> dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, date);
            String dateColumnJson = SerializationUtils.toJsonString(dateColumnList);
            long currentUserId = UserServiceHelper.getCurrentUserId();
            Date nowDate = new Date();
            // Every header key except entryentity is copied onto the bill by name. entryentity
            // must be a list of maps, and each map becomes one entry row.
            for (Map.Entry<String, Object> headSet : param.entrySet()) {
                String headKey = headSet.getKey();
                Object headValue = headSet.getValue();
                if ("entryentity".equals(headKey)) {
                    //处理分录
                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) headValue;
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    for (Map<String, Object> entryMap : entryList) {
                        DynamicObject entry = entrys.addNew();
                        for (Map.Entry<String, Object> entrySet : entryMap.entrySet()) {
                            String entryKey = entrySet.getKey();
                            Object entryValue = entrySet.getValue();
                            if (PARAM_KEY_ENTRY_DATE_QTY.equals(entryKey)) {
                                Map<String, BigDecimal> dateQtyMap = (Map<String, BigDecimal>) entryValue;
                                entry.set("dateqtyjson_tag", SerializationUtils.toJsonString(dateQtyMap));
                            } else {
                                entry.set(entryKey, entryValue);
                            }
                        }
                        // This is set after the entry's own keys, so any splitstatus the caller
                        // passes is overwritten with the A value.
                        entry.set("splitstatus", SplitStatusEnums.A.getValue());
                    }
                } else {
                    bill.set(headKey, headValue);
                }
            }
            // This is written after the header loop, so it replaces any datecolumnjson_tag value
            // the caller supplied.
            bill.set("datecolumnjson_tag", dateColumnJson);
            // Status and the creator, create time, modifier and modify time fields are filled only
            // when the caller left them blank. Creator and modifier share the user id and
            // timestamp read once for this bill.
            if (StringUtils.isBlank(bill.get("billstatus"))) {
                bill.set("billstatus", "A");
            }
            if (StringUtils.isBlank(bill.get("creator"))) {
                bill.set("creator", currentUserId);
            }
            if (StringUtils.isBlank(bill.get("createtime"))) {
                bill.set("createtime", nowDate);
            }
            if (StringUtils.isBlank(bill.get("modifier"))) {
                bill.set("modifier", currentUserId);
            }
            if (StringUtils.isBlank(bill.get("modifytime"))) {
                bill.set("modifytime", nowDate);
            }

            bills.add(bill);
        }
        // The numbers are matched to bills by position, so billNos.get(i) belongs to bills.get(i),
        // and a null at a position marks a bill that could not be numbered. For example, take
        // three keys where one fails validation and the first of the other two gets a null number.
        // Results then hold one validation failure, one numbering failure and, if the save returns
        // it, one success.
        List<String> billNos = CodeRuleServiceHelper.getNumbers("pm_forecastplansrc", bills);
        List<DynamicObject> numberedBills = new ArrayList<>(bills.size());
        for (int i = 0; i < bills.size(); i++) {
            //    获取单据编号。
            DynamicObject bill = bills.get(i);
            String billNo = billNos.get(i);
            // The bill is left out of the batch passed to save, so this failure stands.
            if (billNo == null) {
                long pkId = bill.getLong("id");
                Long uniqueKey = pkAndUniqueKeyMapping.get(pkId);
                Map<String, Object> result = new HashMap<>(5);
                result.put(RESULT_KEY_ISSUCCESS, Boolean.FALSE);
                result.put(RESULT_KEY_MESSAGE, ResManager.loadKDString("获取单据编号失败。", "ForecastPlanSrcHelper_0", "scmc-pm-forecast", new Object[0]));
                results.put(uniqueKey, result);
            } else {
                bill.set("billno", billNo);
                numberedBills.add(bill);
            }
        }
        // Only returned elements that are DynamicObjects count as successes, keyed back through
        // their primary key. A numbered bill that the save does not return gets no entry in
        // results.
        Object[] saveSuccessIds = SaveServiceHelper.save(numberedBills.toArray(new DynamicObject[0]));
        for (Object successObj : saveSuccessIds) {
            if (successObj instanceof DynamicObject) {
                DynamicObject successBill = (DynamicObject) successObj;
                Long pkValue = (Long) successBill.getPkValue();
                Long uniqueKey = pkAndUniqueKeyMapping.get(pkValue);
                Map<String, Object> result = new HashMap<>(5);
                result.put(RESULT_KEY_ISSUCCESS, Boolean.TRUE);
                result.put(RESULT_KEY_SUCCESSID, pkValue);
                results.put(uniqueKey, result);
            }
        }
        return results;
    }

    /**
     * Checks org, then forecastplanscheme, then planstartdate, then that the scheme and date yield
     * at least one date column. The first failing check records its message and skips the rest for
     * that key. Keys that pass are absent from the returned map, which is never null.
     */
    private static Map<Long, Map<String, Object>> validateParams(Map<Long, Map<String, Object>> inputParamMap) {
        Map<Long, Map<String, Object>> validateResult = new HashMap<>(8);
        for (Map.Entry<Long, Map<String, Object>> paramEntry : inputParamMap.entrySet()) {
            Map<String, Object> param = paramEntry.getValue();
            Long uniqueKey = paramEntry.getKey();
            Object org = param.get("org");
            Map<String, Object> oneBillValidateResult = new HashMap<>(5);
            if (org == null) {

                oneBillValidateResult.put(RESULT_KEY_ISSUCCESS, Boolean.FALSE);
                oneBillValidateResult.put(RESULT_KEY_MESSAGE, ResManager.loadKDString("采购组织不能为空", "ForecastPlanSrcHelper_1", "scmc-pm-forecast", new Object[0]));
                validateResult.put(uniqueKey, oneBillValidateResult);
                continue;
            }
            Object scheme = param.get("forecastplanscheme");
            if (scheme == null) {

                oneBillValidateResult.put(RESULT_KEY_ISSUCCESS, Boolean.FALSE);
                oneBillValidateResult.put(RESULT_KEY_MESSAGE, ResManager.loadKDString("预测计划方案不能为空", "ForecastPlanSrcHelper_2", "scmc-pm-forecast", new Object[0]));
                validateResult.put(uniqueKey, oneBillValidateResult);
                continue;
            }
            Object date = param.get("planstartdate");
            if (date == null) {

                oneBillValidateResult.put(RESULT_KEY_ISSUCCESS, Boolean.FALSE);
                oneBillValidateResult.put(RESULT_KEY_MESSAGE, ResManager.loadKDString("计划开始日期不能为空", "ForecastPlanSrcHelper_3", "scmc-pm-forecast", new Object[0]));
                validateResult.put(uniqueKey, oneBillValidateResult);
                continue;
            }
            Long schemeId = (Long) scheme;
            Date planStartDate = (Date) date;
            List<String> dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, planStartDate);
            if (dateColumnList == null || dateColumnList.isEmpty()) {

                oneBillValidateResult.put(RESULT_KEY_ISSUCCESS, Boolean.FALSE);
                oneBillValidateResult.put(RESULT_KEY_MESSAGE, ResManager.loadKDString("根据预测计划方案和计划开始日期，查不到日期列", "ForecastPlanSrcHelper_4", "scmc-pm-forecast", new Object[0]));
                validateResult.put(uniqueKey, oneBillValidateResult);
                continue;
            }
        }
        return validateResult;
    }

    /**
     * 获取必录值集合
     */
    public static List<String> getMustInputField() {
        // Each call returns a new list holding only the material field name.
        List<String> list = new ArrayList<>(5);
        // 目前只有物料必录
        list.add("material");
        return list;
    }
}
