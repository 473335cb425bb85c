/*
 * Builds and updates purchase forecast plan bills (pm_forecastplanbill) from plain maps. Creation
 * validates each head map, copies its fields onto a new bill, saves the batch once, then gives
 * each entry one derived row per supply type of the bill's scheme and saves again. Derived rows
 * point back at their source entry through entrygroupid, so a source row and its derived rows form
 * one group whose D row holds a running gap per date column. Updating checks bill and B-row ids,
 * writes the given fields into loaded bills, recomputes the D rows of touched groups when the
 * scheme displays gaps, and saves.
 */
package kd.scmc.pm.forecastplan.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.forecastplan.common.enums.SupplyTypeEnums;

import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * <p>
 * 采购预测计划单工具类
 */
public class ForecastPlanBillHelper {

    /**
     * Input keys: indexkey identifies a head map for error reporting and is never written to the
     * bill; entry_date_qty carries a map of date column to quantity that is stored as JSON rather
     * than set as a field.
     */
    private static final String PARAM_KEY_INDEXKEY="indexkey";

    private static final String PARAM_KEY_ENTRY_DATE_QTY="entry_date_qty";

    /**
     * Output keys shared by both public entry points; indexkey here holds the same value as the
     * input key of that name.
     */
    private static final String RESULT_KEY_INDEXKEY="indexkey";

    private static final String RESULT_KEY_ISSUCCESS="issuccess";

    private static final String RESULT_KEY_SUCCESSID="successid";

    private static final String RESULT_KEY_MESSAGE="message";

    private static final String RESULT_KEY_DATA="data";


    /**
     * <p>
     * 根据参数"采购组织","采购预测方案","计划开始日期"等，
     * 组装生成采购预测计划单并保存。规则如下：
     * 1、"单据状态"为空时默认为"A"。
     * 2、"单据编码"为空时按照"采购组织"生成单据编码。
     * 3、"创建人"、"创建时间"、"修改人"、"修改时间"为空时取当前用户和当前时间。
     * 4、按照"采购预测方案"和"计划开始日期"生成日期列。
     * 5、传入的分录行供应类型设为A，并按方案的供应类型为每行生成对应的分录行。
     * 6、直接保存，并返回保存后的单据id。
     *
     * @param list list结构如下所示
     *             [
     *             {
     *             indexkey:1,
     *             org:采购组织ID,
     *             forecastplanscheme:采购预测方案ID,
     *             planstartdate:计划开始日期,
     *             material:主料ID,
     *             supplier:主供应商ID,
     *             ……(其它实体字段，同"采购预测计划单"实体字段一致)
     *             entryentity:[{
     *             entry_date_qty:日期列数量,
     *             ……(采购预测计划单实体分录字段信息，同"采购预测计划单"预测分录一致)
     *             }
     *             ]
     *             }
     *             ]
     * @return indexkey:校验失败时传入数据中的 indexkey
     * issuccess:保存是否成功， true：成功，false: 失败
     * successid:创建成功后的单据id
     * message:校验失败时的提示信息
     */
    public static List<Map<String, Object>> saveForecastPlanBill(List<Map<String, Object>> list) {
        // An empty or null batch yields null, not an empty list, so callers must null-check.
        if (list == null || list.isEmpty()) {
            return null;
        }
        int size = list.size();
        List<Map<String, Object>> result = new ArrayList<>(size);
        List<DynamicObject> bills = new ArrayList<>(size);
        for (Map<String,Object> headMap : list) {
            Map<String, Object> validateResult = validateParams(headMap);
            // validateParams always returns a map, so only its issuccess flag decides; a failed
            // head map contributes its error map (with its indexkey) to the result and builds no
            // bill, while the rest of the batch still goes on.
            if (validateResult != null && !((boolean) validateResult.get(RESULT_KEY_ISSUCCESS))) {
                result.add(validateResult);
                continue;
            }

            //以下处理正常入参。
            Long schemeId = (Long) headMap.get("forecastplanscheme");
            // The scheme id and start date are cast directly, so they must arrive as Long and
            // Date; validateParams has already rejected nulls and an empty column list.
            Date date = (Date) headMap.get("planstartdate");
            List<String> dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, date);
            String dateColumnJson = SerializationUtils.toJsonString(dateColumnList);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_forecastplanbill");
            for (Map.Entry<String, Object> headSet : headMap.entrySet()) {
                String headKey = headSet.getKey();
                Object headValue = headSet.getValue();
                // indexkey is a caller-side tag, not a bill field, so it is dropped here.
                if (PARAM_KEY_INDEXKEY.equals(headKey)) {
                    continue;
                }else if("entryentity".equals(headKey)){
                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) headValue;
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    for (Map<String, Object> entryMap : entryList) {
                        DynamicObject entry = entrys.addNew();
                        for (Map.Entry<String, Object> entrySet : entryMap.entrySet()) {
                            String entryKey = entrySet.getKey();
                            Object entryValue = entrySet.getValue();
                            // Date quantities are not bill fields; they are kept as JSON in
                            // dateqtyjson_tag, which getAddRows and the gap logic later read back.
                            if (PARAM_KEY_ENTRY_DATE_QTY.equals(entryKey)) {
                                Map<String, BigDecimal> dateQtyMap = (Map<String, BigDecimal>) entryValue;
                                entry.set("dateqtyjson_tag", SerializationUtils.toJsonString(dateQtyMap));
                                continue;
                            }
                            entry.set(entryKey, entryValue);
                        }
                        // Set after the field loop, so every caller-given entry becomes a
                        // requirement (A) row even if the map held its own type value.
                        entry.set("type", SupplyTypeEnums.A.getValue());
                    }
                    continue;
                }
                bill.set(headKey, headValue);
            }
            // Written after the head loop, so the column list computed from scheme and start date
            // replaces any value the caller passed under this key.
            bill.set("datecolumnjson_tag", dateColumnJson);

            // 设置单据状态
            if (StringUtils.isBlank(bill.get("billstatus"))) {
                bill.set("billstatus", "A");
            }

            // 设置单据编号，如果单据编号为空
            if (bill.get("org") != null && StringUtils.isBlank(bill.get("billno"))) {
                String billNo = CodeRuleServiceHelper.getNumber("pm_forecastplanbill", bill, String.valueOf(bill.get("org")));
                bill.set("billno", billNo);
            }

            //设置创建人、创建时间、修改人、修改时间
            long currentUserId = UserServiceHelper.getCurrentUserId();
            Date nowDate = new Date();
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

        // First save happens before derived rows exist; getAddRows reads each entry's primary key
        // as the entrygroupid of the rows it derives, and the second save below stores those rows.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));

        // The scheme field may hold a loaded reference object or a bare Long id, depending on what
        // the caller put in; any other value (or a missing scheme) leaves the bill without derived
        // rows.
        for (DynamicObject bill : bills) {
            Object schemeValue = bill.get("forecastplanscheme");
            Long schemeId=null;
            if (schemeValue instanceof DynamicObject) {
                DynamicObject scheme = bill.getDynamicObject("forecastplanscheme");
                schemeId=scheme==null?null:(Long) scheme.getPkValue();
            }else if(schemeValue instanceof Long){
                schemeId=bill.getLong("forecastplanscheme");
            }
            if(schemeId==null){
                continue;
            }
            List<String> supplyTypeList = ForecastPlanSchemeHelper.getSupplyTypeList(schemeId);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            String dateColumnListJson = bill.getString("datecolumnjson_tag");
            List<String> dateColumnList = SerializationUtils.fromJsonString(dateColumnListJson, List.class);
            // Numbering example: two source entries and supply types B, C, D give entry 1 seq 1,
            // its rows 2 to 4, entry 2 seq 5, its rows 6 to 8. Derived rows are appended after all
            // source rows, so collection order differs from seq order.
            int seq=1;
            List<DynamicObject> newRows=new ArrayList<>(16);
            for (DynamicObject entry : entrys) {
                entry.set("seq",seq);
                seq++;
                // isSetEntryQty is false, so only the JSON tag of each derived row is filled; the
                // individual date-column fields are left as cloned.
                List<DynamicObject> addRows = getAddRows(entry, supplyTypeList, dateColumnList, false);
                for (DynamicObject addRow : addRows) {
                    addRow.set("seq",seq);
                    newRows.add(addRow);
                    seq++;
                }
            }
            entrys.addAll(newRows);
        }
        Object[] saveResults = SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        // Only results that are DynamicObject instances are reported, each with its new primary
        // key; success maps carry no indexkey, unlike failure maps.
        for (Object save : saveResults) {
            if(save instanceof DynamicObject){
                DynamicObject dyn =(DynamicObject) save;

                Map<String, Object> successResult = new HashMap<>(6);
                successResult.put(RESULT_KEY_ISSUCCESS,Boolean.TRUE);
                successResult.put(RESULT_KEY_SUCCESSID,dyn.getPkValue());
                result.add(successResult);
            }
        }
        return result;
    }

    /**
     * <p>
     * 按供应类型为分录行生成对应的新分录行，缺口行（D）的日期列数量为需求数量的负累计值，其余为0
     * @param row 动态对象
     * @param supplyTypeList 供应类型
     * @param dateColumnList 日期列名
     * @param isSetEntryQty 是否设置日期列数量
     * @return 新生成的分录行
     */
    public static List<DynamicObject> getAddRows(DynamicObject row, List<String> supplyTypeList, List<String> dateColumnList, boolean isSetEntryQty) {
        // Builds one clone of the row per supply type. Example: columns c1, c2, c3 and quantities
        // {c1:10, c2:5} give the D clone {c1:-10, c2:-15, c3:-15}, which equals calGapQty's
        // formula with zero supply and adjustment, and every other clone {c1:0, c2:0, c3:0}.
        List<DynamicObject> rows = new ArrayList<>(6);
        String dateQtyJson = (String) row.get("dateqtyjson_tag");
        String gapDateQtyJson= null;
        String newDateQtyJson=null;
        Map<String, BigDecimal> gapDateQtyMap = new LinkedHashMap<>(10);
        Map<String, BigDecimal> newDateQtyMap = new LinkedHashMap<>(10);
        // With a blank quantity JSON both maps stay empty and both JSON strings stay null, so the
        // clones get a null tag and, when isSetEntryQty is true, zero in each date column.
        if(StringUtils.isNotBlank(dateQtyJson)){
            BigDecimal sumGapQty= BigDecimal.ZERO;
            Map<String,Object> dateQtyMap = SerializationUtils.fromJsonString(dateQtyJson, Map.class);
            for (String dateColumn : dateColumnList) {
                Object valueObj = dateQtyMap.get(dateColumn);
                // Values come back from JSON as arbitrary number types or null, so each is rebuilt
                // as a BigDecimal from its string form, with missing columns counted as zero.
                BigDecimal value=valueObj == null ? BigDecimal.ZERO : new BigDecimal(valueObj.toString());
                sumGapQty=sumGapQty.subtract(value);
                gapDateQtyMap.put(dateColumn, sumGapQty);
                newDateQtyMap.put(dateColumn,BigDecimal.ZERO);
            }
            gapDateQtyJson=SerializationUtils.toJsonString(gapDateQtyMap);
            newDateQtyJson=SerializationUtils.toJsonString(newDateQtyMap);
        }
        Long entryId = (Long) row.getPkValue();
        // Ids are fetched in one call, exactly one per supply type, and consumed in list order by
        // pkIdsIndex, so the clone count and id count always match.
        long[] newRowIds = DB.genLongIds("t_pm_fplanentry", supplyTypeList.size());
        int pkIdsIndex=0;
        for (String supplyType : supplyTypeList) {
            DynamicObject newRow = (DynamicObject) new CloneUtils(false, true).clone(row);
            if (dateColumnList != null && isSetEntryQty) {
                for (String dateColumn : dateColumnList) {
                    if (SupplyTypeEnums.D.getValue().equals(supplyType)) {
                        newRow.set(dateColumn, gapDateQtyMap.get(dateColumn) == null ? BigDecimal.ZERO : gapDateQtyMap.get(dateColumn));
                    } else {
                        newRow.set(dateColumn, newDateQtyMap.get(dateColumn) == null ? BigDecimal.ZERO : newDateQtyMap.get(dateColumn));
                    }
                }
            }
            if(SupplyTypeEnums.D.getValue().equals(supplyType)){
                newRow.set("dateqtyjson_tag",gapDateQtyJson);
            }else {
                newRow.set("dateqtyjson_tag",newDateQtyJson);
            }
            newRow.set("type", supplyType);
            // The source row's primary key becomes the group id; the source row itself is
            // recognised later because its own id equals this value.
            newRow.set("entrygroupid",entryId);
            newRow.set("id",newRowIds[pkIdsIndex++]);
            rows.add(newRow);
        }
        return rows;
    }

    /**
     * Checks run in a fixed order (org, scheme, start date, then that scheme and date yield at
     * least one date column) and stop at the first failure. The result always carries the caller's
     * indexkey and an issuccess flag; only failures carry a message.
     */
    private static Map<String, Object> validateParams(Map<String, Object> headMap){
        Map<String, Object> validateResult = new HashMap<>(8);
        validateResult.put(RESULT_KEY_INDEXKEY,headMap.get(PARAM_KEY_INDEXKEY));
        Object org = headMap.get("org");
        if(org==null){
            validateResult.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
            validateResult.put(RESULT_KEY_MESSAGE,
                    ResManager.loadKDString("采购组织不能为空","ForecastPlanBillHelper_0",
                            "scmc-pm-forecast",new Object[0]));
            return validateResult;
        }
        Object scheme = headMap.get("forecastplanscheme");
        if(scheme==null){
            validateResult.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
            validateResult.put(RESULT_KEY_MESSAGE,
                    ResManager.loadKDString("预测计划方案不能为空","ForecastPlanBillHelper_1",
                            "scmc-pm-forecast",new Object[0]));
            return validateResult;
        }
        Object date = headMap.get("planstartdate");
        if(date==null){
            validateResult.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
            validateResult.put(RESULT_KEY_MESSAGE,
                    ResManager.loadKDString("计划开始日期不能为空","ForecastPlanBillHelper_2",
                            "scmc-pm-forecast",new Object[0]));
            return validateResult;
        }
        // The scheme must be a Long id and the date a Date, as both are cast without a type check.
        Long schemeId = (Long) scheme;
        Date planStartDate = (Date) date;
        List<String> dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, planStartDate);
        if(dateColumnList==null|| dateColumnList.isEmpty()){
            validateResult.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
            validateResult.put(RESULT_KEY_MESSAGE,
                    ResManager.loadKDString("根据预测计划方案和计划开始日期，查不到日期列","ForecastPlanBillHelper_3",
                            "scmc-pm-forecast",new Object[0]));
            return validateResult;
        }
        validateResult.put(RESULT_KEY_ISSUCCESS,Boolean.TRUE);
        return validateResult;
    }

    /**
     * <p>
     * 要求：
     * 根据采购预测计划单ID、分录行ID,将传入的字段值更新到对应采购预测计划单的分录行中。
     * 方案显示缺口时，更新后自动重算缺口。并返回对应单据的处理结果。
     * @param inputParam 参数结构如下：
     * {
     *              采购预测计划单ID：{
     *                                 分录行ID：{
     *                                            "字段关键字"：字段值，
     *                                            ... （多个字段，entry_date_qty 为日期列数量）
     *                                             }
     *                                 ... (多行)
     *                                },
     *              ……（多个批次）
     * }
     * @return  返回结果如下：
     * {
     *     "issuccess":true/false,
     *     "message":失败时的提示信息,
     *     "data":{
     *             采购预测计划单ID：{
     *                 "issuccess":true/false,
     *                 "message":失败时的提示信息
     *             },
     *             ... （多个批次）
     *     }
     * }
     *
     */
    public static Map<String, Object> updateForecastPlanBillSupplyInfo(Map<Long, Map<Long, Object>> inputParam) {
        // The per-bill results under data mix validation failures and save successes, keyed by
        // bill id.
        Map<String, Object> result = new HashMap<>(10);
        if(inputParam==null||inputParam.isEmpty()){
            result.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
            result.put(RESULT_KEY_MESSAGE,
                    ResManager.loadKDString("入参为空，请检查传入参数。",
                            "ForecastPlanBillHelper_4","scmc-pm-forecast",new Object[0]));
            return result;
        }
        Map<Long, Object> validateResult = validateSupplyParams(inputParam);
        if(validateResult!=null&&!validateResult.isEmpty()){
            // Only when every bill failed validation does the call report overall failure; with
            // partial failure the top-level issuccess is still true and the failures are visible
            // only inside data.
            if(validateResult.size()==inputParam.size()){
                result.put(RESULT_KEY_DATA,validateResult);
                result.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
                result.put(RESULT_KEY_MESSAGE,
                        ResManager.loadKDString("传入参数不符合规则，请检查。",
                                "ForecastPlanBillHelper_5","scmc-pm-forecast",new Object[0]));
                return result;
            }
            result.put(RESULT_KEY_DATA,validateResult);
            // Failed bill ids are removed from the caller's own map, so inputParam is changed in
            // place and later steps see only valid bills.
            validateResult.keySet().forEach(billId ->{
                inputParam.remove(billId);
            });
        }
        // Order matters: supply values must be written into the loaded rows before the gap is
        // recomputed from them, and saving comes last.
        DynamicObject[] forecastPlanBill = updateForecastPlanBillSupply(inputParam);
        forecastPlanBill=updateForecastPlanBillGap(forecastPlanBill,inputParam);
        Object[] save = SaveServiceHelper.save(forecastPlanBill);
        Map<Long, Object> data = (Map<Long, Object>) result.get(RESULT_KEY_DATA);
        if(data==null){
            data=new HashMap<>(10);
        }
        for (Object billObj : save) {
            Map<String, Object> map = new HashMap<>(5);
            map.put(RESULT_KEY_ISSUCCESS,Boolean.TRUE);
            DynamicObject bill = (DynamicObject) billObj;
            Long pkValue = (Long) bill.getPkValue();
            // Success entries are added to the same data map that already holds validation
            // failures, so each bill id appears once with its outcome.
            data.put(pkValue,map);
        }
        result.put(RESULT_KEY_ISSUCCESS,Boolean.TRUE);
        result.put(RESULT_KEY_DATA,data);
        return result;
    }

    /**
     * <p>
     * 方案显示缺口时，重算并更新对应采购预测计划单中的缺口（D行）
     * @param forecastPlanBills 采购预测计划单
     * @param inputParam 更新参数
     * @return 更新后的采购预测计划单
     */
    private static DynamicObject[] updateForecastPlanBillGap(DynamicObject[] forecastPlanBills,Map<Long,
            Map<Long,Object>> inputParam) {
        // For each bill, only groups containing an updated B row are recomputed; the scheme is
        // loaded from cache because the bill was loaded with only the scheme reference.
        for (DynamicObject bill : forecastPlanBills) {
            Long billId = (Long) bill.getPkValue();
            Map<Long, Object> entryInfo = inputParam.get(billId);
            Set<Long> entryIds = entryInfo.keySet();
            DynamicObject scheme = bill.getDynamicObject("forecastplanscheme");
            scheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "pm_forecastplanscheme");
            boolean isDisplayGap = scheme.getBoolean("displaygap");
            if(isDisplayGap){
                DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("entryentity");
                String dateColumnJson = bill.getString("datecolumnjson_tag");
                List<String> dateColumnList = SerializationUtils.fromJsonString(dateColumnJson, List.class);
                Map<Long, String> entryIdAndGapQtyString = calOneBillGapQty(billEntrys, entryIds,dateColumnList);
                for (DynamicObject row : billEntrys) {
                    Long entryId = (Long) row.getPkValue();
                    String gapQtyString = entryIdAndGapQtyString.get(entryId);
                    // Only D rows of recomputed groups get a non-blank string, so every other row
                    // keeps its stored quantities.
                    if(StringUtils.isNotBlank(gapQtyString)){
                        row.set("dateqtyjson_tag",gapQtyString);
                    }
                }
            }
        }
        return forecastPlanBills;
    }

    /**
     * <p>
     * 计算一个采购预测计划单中的D行信息
     * @param billEntrys 单据分录
     * @return D行分录ID与缺口数量json
     */
    private static  Map<Long,String> calOneBillGapQty(DynamicObjectCollection billEntrys,Set<Long> supplyentryIds,
                                                      List<String> dateColumnList){
        // Grouping first limits the calculation to groups touched by the update; the result maps
        // each group's D-row id to its new gap JSON.
        Map<Long, CalGapInfo> groupByGroupId = groupByGroupId(billEntrys,supplyentryIds);
        Map<Long,String> result = calGapQty(groupByGroupId,dateColumnList);
        return result;
    }

    /**
     * <p>
     * 将采购预测计划单中的一个分录行组a-b-c-d分为一组
     * @param billEntrys 单据分录
     * @return 分组ID与分组信息
     */
    private static Map<Long, CalGapInfo> groupByGroupId(DynamicObjectCollection billEntrys,Set<Long> supplyentryIds) {
        // First pass: collect the group ids of B rows named in the update. Rows of other types in
        // the update set do not make their group eligible.
        HashSet<Long> groupIds = new HashSet<>(10);
        for (DynamicObject row : billEntrys) {
            Long entryId = (Long) row.getPkValue();
            String type = row.getString("type");
            if(SupplyTypeEnums.B.getValue().equals(type)&&supplyentryIds.contains(entryId)){
               Long groupId= row.getLong("entrygroupid");
               groupIds.add(groupId);
            }
        }
        Map<Long, CalGapInfo> groupByGroupId = new HashMap<>(10);
        for (DynamicObject row : billEntrys) {
            Long entryId = (Long) row.getPkValue();
            Long groupId = row.getLong("entrygroupid");
            // A row joins if its entrygroupid is a collected group or its own id is one; the
            // second case picks up the source (A) row, whose entrygroupid is 0 and whose id is the
            // group id. Example: source row 100, derived rows with entrygroupid 100; updating B
            // row 101 collects {100}, and all four rows land in group 100.
            if(!groupIds.contains(groupId)&&!groupIds.contains(entryId)){
                continue;
            }
            // Source rows carry group id 0, so their own id is used as the key to put them in the
            // same bucket as their derived rows.
            if(groupId.equals(0L)){
                 groupId=entryId;
            }
            CalGapInfo calGapInfo = groupByGroupId.get(groupId);
            if(calGapInfo==null){
                calGapInfo=new CalGapInfo();
            }
            String type = row.getString("type");
            String dateQtyJson = row.getString("dateqtyjson_tag");
            LinkedHashMap dateQtyMap = SerializationUtils.fromJsonString(dateQtyJson, LinkedHashMap.class);
            // Each type fills one slot of the group; if a group had two rows of the same type, the
            // later row replaces the earlier one.
            if(SupplyTypeEnums.A.getValue().equals(type)){
                calGapInfo.setRequireInfo(dateQtyMap);
            }else if(SupplyTypeEnums.B.getValue().equals(type)){
                calGapInfo.setSupplyInfo(dateQtyMap);
            }else if(SupplyTypeEnums.C.getValue().equals(type)){
                calGapInfo.setOperatorAdjustInfo(dateQtyMap);
            }else if(SupplyTypeEnums.D.getValue().equals(type)){
                calGapInfo.setGapQty(dateQtyMap);
                calGapInfo.setGapRowEntryId(entryId);
            }
            groupByGroupId.put(groupId,calGapInfo);
        }
        return groupByGroupId;
    }

    /**
     * <p>
     * 计算缺口值
     * @param groupByGroupId 分组信息
     * @param dateColumnList 日期列名
     */
    private static Map<Long,String> calGapQty(Map<Long, CalGapInfo> groupByGroupId,List<String> dateColumnList) {
        // Per group, gap in each date column equals the previous column's gap plus this column's
        // supply, or the adjustment when it is non-zero, minus this column's requirement.
        Map<Long,String> result = new HashMap<>(10);
        for (Map.Entry<Long, CalGapInfo> entry : groupByGroupId.entrySet()) {
            CalGapInfo oneGroupInfo = entry.getValue();
            if(oneGroupInfo==null){
                continue;
            }
            Map<String, BigDecimal> requireInfo = oneGroupInfo.getRequireInfo();
            Map<String, BigDecimal> operatorAdjustInfo = oneGroupInfo.getOperatorAdjustInfo();
            Map<String, BigDecimal> supplyInfo = oneGroupInfo.getSupplyInfo();
            Map<String, BigDecimal> gapInfo = new LinkedHashMap<>(10);
            BigDecimal preGap=BigDecimal.ZERO;
            for (String dateColumn : dateColumnList) {

                BigDecimal req = BigDecimal.ZERO;
                BigDecimal supply =  BigDecimal.ZERO;
                BigDecimal adjust =  BigDecimal.ZERO;

                if(requireInfo!=null){
                    // Maps were parsed from JSON, so their values may be any number type;
                    // converting through the string form gives a BigDecimal whatever was stored,
                    // and a missing column counts as zero.
                    req = new BigDecimal( String.valueOf(requireInfo.getOrDefault(dateColumn, BigDecimal.ZERO)));
                }
                if(supplyInfo!=null){
                    supply = new BigDecimal(String.valueOf(supplyInfo.getOrDefault(dateColumn, BigDecimal.ZERO)));
                }
                if(operatorAdjustInfo!=null){
                    adjust = new BigDecimal(String.valueOf(operatorAdjustInfo.getOrDefault(dateColumn, BigDecimal.ZERO)));
                }
                // 计算，缺口列=上一期缺口取值+本期供应(调整量不为0时取调整量)-本期需求
                BigDecimal gap=null;
                // Worked example: requirement {c1:10, c2:5}, supply {c1:4, c2:8}, adjustment
                // {c1:0, c2:6}. c1 uses supply: 4 - 10 + 0 = -6. c2 uses the non-zero adjustment:
                // 6 - 5 + (-6) = -5.
                if(adjust.compareTo(BigDecimal.ZERO)==0){
                    gap=supply.subtract(req).add(preGap);
                }else {
                    gap=adjust.subtract(req).add(preGap);
                }
                gapInfo.put(dateColumn,gap);
                preGap=gap;
            }
            // The gap JSON is keyed by the group's D-row id, which is how
            // updateForecastPlanBillGap finds the row to overwrite.
            result.put(oneGroupInfo.getGapRowEntryId(),SerializationUtils.toJsonString(gapInfo));
         }
        return result;
    }

    private static String getPreDateColumn (String key,List<String> dateColumnList){
        return null;
    }

    /**
     * Holds one group's date-to-quantity maps by supply type (A requirement, B supply, C operator
     * adjustment, D gap) plus the id of its D row, filled by groupByGroupId and read by calGapQty.
     */
    static  class  CalGapInfo{
        private  Map<String, BigDecimal> supplyInfo;
        private  Map<String, BigDecimal> requireInfo ;
        private  Map<String, BigDecimal> operatorAdjustInfo ;
        private  Map<String, BigDecimal> gapQty ;
        private  Long gapRowEntryId;


        public Long getGapRowEntryId() {
            return gapRowEntryId;
        }

        public void setGapRowEntryId(Long gapRowEntryId) {
            this.gapRowEntryId = gapRowEntryId;
        }

        public Map<String, BigDecimal> getSupplyInfo() {
            return supplyInfo;
        }

        public void setSupplyInfo(Map<String, BigDecimal> supplyInfo) {
            this.supplyInfo = supplyInfo;
        }

        public Map<String, BigDecimal> getRequireInfo() {
            return requireInfo;
        }

        public void setRequireInfo(Map<String, BigDecimal> requireInfo) {
            this.requireInfo = requireInfo;
        }

        public Map<String, BigDecimal> getOperatorAdjustInfo() {
            return operatorAdjustInfo;
        }

        public void setOperatorAdjustInfo(Map<String, BigDecimal> operatorAdjustInfo) {
            this.operatorAdjustInfo = operatorAdjustInfo;
        }

        public Map<String, BigDecimal> getGapQty() {
            return gapQty;
        }

        public void setGapQty(Map<String, BigDecimal> gapQty) {
            this.gapQty = gapQty;
        }
    }

    /**
     * <p>
     * 参数校验通过后，查询采购预测计划单集合并填充
     * @param inputParam 更新参数
     */
    private static DynamicObject[] updateForecastPlanBillSupply(Map<Long, Map<Long, Object>> inputParam) {
        // Loads only the fields listed in getForecastPlanBillFields, which covers what the gap
        // step reads: scheme, column list JSON, and each entry's type, group id and quantity JSON.
        Set<Long> forecastPlanBillIds = inputParam.keySet();
        DynamicObject[] forecastPlanBill4DB = BusinessDataServiceHelper.load(
                "pm_forecastplanbill", String.join(",", getForecastPlanBillFields()),
                new QFilter[]{new QFilter("id", "in", forecastPlanBillIds)});
        for (DynamicObject  bill : forecastPlanBill4DB) {
            Long  billId = (Long) bill.getPkValue();
            Map<Long,Object> updateEntryInfo  = inputParam.get(billId);
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : billEntrys) {
                Long entryId = (Long) row.getPkValue();
                // Rows absent from the caller's map for this bill are left untouched; for a listed
                // row, entry_date_qty replaces the quantity JSON and every other key is set as a
                // field of the same name.
                Object rowUpdateInfo  = updateEntryInfo.get(entryId);
                if(rowUpdateInfo!=null){
                    Map<String,Object> oneRowUpdateInfo= (Map<String,Object>)rowUpdateInfo;
                    for (Map.Entry<String, Object> entry : oneRowUpdateInfo.entrySet()) {
                        String key = entry.getKey();
                        Object entryValue = entry.getValue();
                        if (PARAM_KEY_ENTRY_DATE_QTY.equals(key)) {
                            Map<String, BigDecimal> dateQtyMap = (Map<String, BigDecimal>) entryValue;
                            row.set("dateqtyjson_tag", SerializationUtils.toJsonString(dateQtyMap));
                            continue;
                        }
                        row.set(key,entryValue);
                    }
                }
            }
        }
        return forecastPlanBill4DB;
    }

    private static List<String> getForecastPlanBillFields() {
        List<String> list = new ArrayList<>(10);
        Collections.addAll(list, "entryentity.dateqtyjson_tag","forecastplanscheme","entryentity",
                "datecolumnjson_tag","entryentity.type","entryentity.entrygroupid");
        return list;
    }

    /**
     *<p>
     * （1）根据单据ID和分录ID查询供应类型为B的行，未找到，提示："未找到符合规则的采购预测计划ID或行ID。"
     * （2）-行ID传入值为空或0，提示："分录行ID不能为空。"
     * （3）-本期供应数据不能为空。
     * @param inputParam 更新参数
     *
     */
    private static Map<Long, Object> validateSupplyParams(Map<Long, Map<Long, Object>> inputParam) {
        // Bills failing the local checks are reported at once and kept out of the database query;
        // the rest are collected as bill id to requested entry ids.
        Map<Long, Object> validateResult = new HashMap<>(10);
        ArrayListValuedHashMap<Long, Long> map = new ArrayListValuedHashMap<>(10);
        for (Map.Entry<Long, Map<Long, Object>> oneBillInfo : inputParam.entrySet()) {
            Long billId = oneBillInfo.getKey();
            Map<Long, Object> entryInfo = oneBillInfo.getValue();
            if(entryInfo==null|| entryInfo.isEmpty()){
                Map<String, Object> failResult = new HashMap<>(5);
                failResult.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
                failResult.put(RESULT_KEY_MESSAGE,ResManager.loadKDString("本期供应数据不能为空。",
                        "ForecastPlanBillHelper_6","scmc-pm-forecast",new Object[0]));
                validateResult.put(billId,failResult);
                continue;
            }
            Set<Long> entryIdSet = entryInfo.keySet();
            // An entry id of null or 0 fails the whole bill, not just that row.
            if(entryIdSet.contains(null)||entryIdSet.contains(0L)){
                Map<String, Object> failResult = new HashMap<>(5);
                failResult.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
                failResult.put(RESULT_KEY_MESSAGE,ResManager.loadKDString("分录行ID不能为空。",
                        "ForecastPlanBillHelper_7","scmc-pm-forecast",new Object[0]));
                validateResult.put(billId,failResult);
                continue;
            }
            map.putAll(billId,entryIdSet);
        }
        Set<Long> billIds = map.keySet();
        Collection<Long> entryIds = map.values();
        QFilter idFilter = new QFilter("id", "in", billIds);
        QFilter entryIdFilter = new QFilter("entryentity.id", "in", entryIds);
        // One query covers all remaining bills: it returns rows whose bill id and entry id are
        // among those requested and whose type is B.
        QFilter supplyTypeFilter = new QFilter("entryentity.type", "=", SupplyTypeEnums.B.getValue());
        DynamicObjectCollection forecastPlanCol4DB = QueryServiceHelper.query("pm_forecastplanbill",
                "id,entryentity.id as entryid,entryentity.type", new QFilter[]{idFilter, entryIdFilter,supplyTypeFilter});
        ArrayListValuedHashMap<Long, Long> dbEntryIdMap = new ArrayListValuedHashMap<>(10);
        for (DynamicObject row : forecastPlanCol4DB) {
            Long billId = row.getLong("id");
            Long entryId = row.getLong("entryid");
            dbEntryIdMap.put(billId,entryId);
        }
        for (Map.Entry<Long, Collection<Long>> entry : map.asMap().entrySet()) {
            Long billId = entry.getKey();
            Collection<Long> entryIdCol = entry.getValue();
            Collection<Long> entryIds4DB = dbEntryIdMap.get(billId);
            // A bill fails when none of its requested rows came back or more ids were requested
            // than B rows found; for example three requested rows of which only two are B rows
            // fail the bill.
            if (entryIds4DB == null || entryIds4DB.isEmpty() || entryIdCol.size() > entryIds4DB.size()) {
                Map<String, Object> failResult = new HashMap<>(5);
                failResult.put(RESULT_KEY_ISSUCCESS,Boolean.FALSE);
                failResult.put(RESULT_KEY_MESSAGE,ResManager.loadKDString("未找到符合规则的采购预测计划ID或行ID。",
                        "ForecastPlanBillHelper_8","scmc-pm-forecast",new Object[0]));
                validateResult.put(billId,failResult);
            }
        }
        return  validateResult;
    }

    /**
     * <p>
     * 等量分批，返回的集合中除最后一批外每个List元素都是batchSize个
     * @param originalList 原始集合
     * @param batchSize 每批数量
     * @return 分批后的集合
     */
    public static List<List<Long>> split(List<Long> originalList, int batchSize) {
        List<List<Long>> result = new ArrayList<>(16);
        if(originalList == null){
            return result;
        }
        // Example: 7 ids in batches of 3 give sizes 3, 3 and 1. batchSize must be positive since
        // it is a divisor; each batch is a subList view of the original list.
        int remainder = originalList.size() % batchSize;
        int number = originalList.size() / batchSize;
        for (int i = 0; i < number; i++) {
            List<Long> value = originalList.subList(i * batchSize, (i + 1) * batchSize);
            result.add(value);
        }
        if (remainder > 0) {
            result.add(originalList.subList(number * batchSize, originalList.size()));
        }
        return result;
    }


    /**
     * <p>
     * 在保存时，预测计划单必填字段
     * @return 必填字段名
     */
    public static List<String> getMustInputField() {
        // Returns a new list on each call, so callers may modify it.
        List<String> list = new ArrayList<>(5);
        list.add("material");
        list.add("supplier");
        return list;
    }

}
