/*
 * Reads an uploaded Excel sheet of forecast-plan detail rows and turns it into column keys plus
 * typed per-row values for the parent form's detail entry. dealData drives the flow: parse the
 * sheet, map header keys to columns, pair each dateqty column with the date in the second row,
 * validate, then convert. Validation removes the two title rows from the shared source list, so
 * conversion sees only data rows and must run after it. Errors go into the caller's list, and any
 * error stops the flow. The result map holds a "valuekeys" list and a "valuelist" of row lists,
 * both in the same column order.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.forecastplan.business.excel.FastExcelUtils;
import kd.scmc.pm.forecastplan.business.helper.MetaDateHelper;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

/**
 * Every lookup of the detail entry, the organization and the plan's date columns goes through
 * getParentView(), so the parent model must carry entryentity, org and datecolumnjson_tag.
 */
public class ForecastPlanImportFormPlugin extends AbstractForecastPlanImportFormPlugin {
    private static final Log log = LogFactory.getLog(ForecastPlanImportFormPlugin.class);
    /**
     * getOneColumnValue uses this pattern to parse date-typed columns, e.g. "2021-12-01". It is an
     * instance field, so one parser serves every date column of an import.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Fills result with converted rows or fills validateErrors with messages. Conversion starts
     * only when validation reported nothing, but its own parse errors can still add messages.
     * Unexpected exceptions are not added to validateErrors; they are stored with
     * setExceptionStack and logged.
     */
    @Override
    protected void dealData(InputStream excelInputStream, Map<String, List<Object>> result, List<String> validateErrors) {
       try {
           //源数据
           List<List<String>> sourceDataList = new ArrayList<>(10);
           // A parse failure becomes a validation message carrying the parser's text instead of
           // propagating.
           try {
               sourceDataList = FastExcelUtils.convertExcelToList(excelInputStream);
           } catch (Exception e) {
               validateErrors.add(String.format(ResManager.loadKDString("解析Excel时出错,%1$s", "ForecastPlanImportFormPlugin_22", "scmc-pm-forecast" , new Object[0]), e.getMessage()));
               return;
           }

           // Row 0 holds field keys and row 1 holds the forecast dates under the dateqty columns,
           // so a sheet with fewer than two rows cannot be imported. Data starts at row 2.
           if (sourceDataList == null || sourceDataList.size() < 2) {
               validateErrors.add(ResManager.loadKDString("Excel文件内容不合规，请检查文件内容后再进行导入。", "ForecastPlanImportFormPlugin_16", "scmc-pm-forecast" , new Object[0]));
               return;
           }

           // Field metadata comes from the parent plan form's detail entry, so the accepted
           // columns follow that entry's importable fields.
           IFormView parentView = this.getView().getParentView();
           //明细实体
           DynamicObjectCollection entryentity = (DynamicObjectCollection) parentView.getModel().getValue("entryentity");
           //明细单据体的行类型,包含可引入字段属性值,如number name等描述信息
           EntryType oneRowDataEntityType = (EntryType) entryentity.getDynamicObjectType();
           //可引入的字段 key:值属性名称
           Map<String, IDataEntityProperty> allEnableImportField = MetaDateHelper.getAllEnableImportField(oneRowDataEntityType);

           //源数据中取得的字段名列表
           List<String> importDataKeys = sourceDataList.get(0);
           log.info("引入第一行key值：" + importDataKeys);
           // 添加不在字段实体中，不在引入中的属性
           allEnableImportField = addOtherKeyAndProp(importDataKeys, allEnableImportField);
           log.info("引入值属性映射：" + allEnableImportField);

           //key:字段名 value:Cell列位置
           Map<String, Integer> keyAndIndexMap = getKeyAndIndexMap(new ArrayList<>(allEnableImportField.keySet()), importDataKeys);
           log.info("引入字段及列序号映射：" + keyAndIndexMap);
           //dataQtyKeyMap为 key为dateQty的key,value 为对应日期  例如（dateqty985510,2021-12-01）数据库中存储key=dateqty985510且欲引入的字段为dateqty985510
           Map<String, String> dateQtyKeyMap = getDateQtyMap(sourceDataList, keyAndIndexMap);
           log.info("转换数据，dataQtyKeyMap为：" + dateQtyKeyMap);
           // As a side effect this removes the two title rows from sourceDataList, so the list
           // later passed to convertToBillData holds data rows only.
           validateErrors = validateSourceDataList(sourceDataList, keyAndIndexMap, allEnableImportField, dateQtyKeyMap, validateErrors);
           log.info("校验结果为：" + validateErrors);
           // Any validation message blocks conversion. The user sees the whole list of messages
           // collected so far.
           if (validateErrors != null && !validateErrors.isEmpty()) {
               return;
           }

           //将excel数据装配到单据数据 key:字段key vallist:字段值列表
           convertToBillData(sourceDataList, keyAndIndexMap, allEnableImportField, dateQtyKeyMap, result, validateErrors);
       } catch (Exception e) {
           // Exceptions from any step end here, including the KDBizException thrown by
           // getDateQtyMap. They are reported through setExceptionStack, not through
           // validateErrors.
           this.setExceptionStack(e);
           ForecastPlanImportFormPlugin.log.error(Arrays.toString(e.getStackTrace()));
       }
    }

    /**
     * Mutates and returns the given map. Each header containing "dateqty" anywhere in its text,
     * e.g. "dateqty985510", is registered as a quantity field with the localized quantity label.
     * The id property replaces any existing "id" entry.
     */
    private Map<String, IDataEntityProperty> addOtherKeyAndProp(List<String> importDataKeys,
                                                                Map<String, IDataEntityProperty> allEnableImportField) {
        for (String importDataKey : importDataKeys) {
            if (importDataKey.indexOf("dateqty") != -1) {
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setDisplayName(new LocaleString(ResManager
                        .loadKDString("数量", "ForecastPlanImportFormPlugin_0", "scmc-pm-forecast", new Object[]{})));
                allEnableImportField.put(importDataKey, decimalProp);
            }
        }
        LongProp longProp = new LongProp();
        longProp.setDisplayName(new LocaleString(ResManager.loadKDString("内码", "ForecastPlanImportFormPlugin_1", "scmc-pm-forecast", new Object[]{})));
        longProp.setName("id");
        allEnableImportField.put("id", longProp);
        return allEnableImportField;
    }

    /**
     * 将excel数据装配到单据数据
     */
    private Map<String, List<Object>> convertToBillData(List<List<String>> sourceDataList, Map<String, Integer> keyAndCellIndexMap
            , Map<String, IDataEntityProperty> keyAndPropMap, Map<String, String> dateQtyKeyMap,
                                                       Map<String, List<Object>> result, List<String> validateErrors) {
        //初始化Result的key集合和值列表
        result = initResult(keyAndCellIndexMap, sourceDataList.size(), result);

        // The keys are in the same order as keyAndCellIndexMap, so indexOf(key) equals the loop
        // position. Each row list therefore grows by one value per iteration, and row values line
        // up with valuekeys.
        List<Object> valuekeys = result.get("valuekeys");
        for (Map.Entry<String, Integer> mapEntry : keyAndCellIndexMap.entrySet()) {
            //key
            String key = mapEntry.getKey();
            //rowListValueIndex 新增的valuekeys中key的下标与源数据Excel列数据一致
            int rowListValueIndex = valuekeys.indexOf(key);
            //Excel导入数据中key为key的列数据
            Integer cellIndex = mapEntry.getValue();
            IDataEntityProperty dataEntityProperty = keyAndPropMap.get(key);
            // skip operatorgroup and operator key
            if ("operatorgroup".equals(key) || "operator".equals(key)) {
                // Operator and operator group are resolved together as a pair later. Here each row
                // only gets a null placeholder, which keeps the later columns aligned.
                List<Object> allValueList = result.get("valuelist");
                for (int i = 0; i < sourceDataList.size(); i++) {
                    List<Object> rowValue = (List<Object>) allValueList.get(i);
                    if (rowValue != null) {
                        rowValue.add(rowListValueIndex, null);
                    }
                }
                continue;
            }
            // On a parse failure the call replaces valuelist with an empty list and adds a
            // message. The loop then stops at that first failing column.
            result = getOneColumnValue(rowListValueIndex, sourceDataList, cellIndex, dataEntityProperty, result, validateErrors);
            if (validateErrors != null && !validateErrors.isEmpty()) {
                return result;
            }

        }

        // set operator and operator group value
        result = convertOperatorGrpAndOperatorValue(keyAndCellIndexMap, valuekeys, sourceDataList, result);
        // After this call, the dateqty keys in valuekeys read as their date strings, e.g.
        // dateqty985510 becomes 2021-12-01. The row values stay where they are.
        result = rebuildResultKeys(result, dateQtyKeyMap);
        return result;
    }

    /**
     * 该方法作用，根据excel中的operator和operatorgroup number查询出对应id，并设置到导入的集合中
     * @param keyAndIndexMap 字段名称及下标列表
     * @param valuekeys 导入的key集合
     * @param sourceDataList 原始导入数据
     * @param result 导入计划的单据值集合
     * @return 导入计划的单据值集合
     */
    private Map<String, List<Object>> convertOperatorGrpAndOperatorValue(Map<String, Integer> keyAndIndexMap, List<Object> valuekeys, List<List<String>> sourceDataList, Map<String, List<Object>> result) {
        // Works in place on the rows built by convertToBillData and overwrites the null
        // placeholders left for the two columns.
        List<Object> allValueList = result.get("valuelist");
        Integer operatorgroupCellIndex = keyAndIndexMap.get("operatorgroup");
        Integer operatorCellIndex = keyAndIndexMap.get("operator");
        int operatorValueIndex = valuekeys.indexOf("operator");
        int operatorgroupValueIndex = valuekeys.indexOf("operatorgroup");
        // Without both columns nothing is resolved, and the placeholders stay null. Validation
        // already rejects a file that has only one of the two columns.
        if (operatorgroupCellIndex == null || operatorCellIndex == null) {
            return result;
        }

        // The organization's id restricts the group lookup through the platform base data filter.
        IDataModel model = this.getView().getParentView().getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        Long orgId = (Long) org.getPkValue();

        // 收集采购员编码与采购组编码的组合
        MultiValuedMap<String, String> map = new HashSetValuedHashMap(10);
        // Only rows with both cells filled are collected. Rows with both cells blank keep their
        // nulls, and validation has already rejected rows with only one cell filled.
        for (int i = 0; i < sourceDataList.size(); i++) {
            List<String> oneRow = sourceDataList.get(i);
            String opgrpCellValue = oneRow.get(operatorgroupCellIndex);
            String opCellValue = oneRow.get(operatorCellIndex);

            if (StringUtils.isNotBlank(opgrpCellValue) && StringUtils.isNotBlank(opCellValue)) {
                map.put(opCellValue, opgrpCellValue);
            }
        }

        // When no row has a filled pair, no query runs and the placeholders remain null.
        if (map.isEmpty()) {
            result.put("valuelist", allValueList);
            return result;
        }

        Set<String> operatorNoSet = map.keySet();
        // These are the same filters as in checkOperatorAndOperatorGrpRelation: enabled groups of
        // type CGZ in the organization's scope whose operator entry is not invalid. The rows found
        // therefore match the pairs that validation accepted.
        QFilter pkFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter filter = new QFilter("entryentity.operatornumber", "in", operatorNoSet);
        QFilter invalidFilter = new QFilter("entryentity.invalid", "=", Boolean.FALSE);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter groupTypeFilter = new QFilter("operatorgrouptype", "=", "CGZ");
        // operatorgrpid is the id of the group's operator entry row and is stored as the operator
        // value. id is the group's own id.
        DynamicObjectCollection queryOperatorFromDB = QueryServiceHelper.query("bd_operatorgroup",
                "id,entryentity.id as operatorgrpid,entryentity.operatornumber as operatornumber,number",
                new QFilter[]{enableFilter, filter, invalidFilter, pkFilter, groupTypeFilter});
        Map<String, Map<String, Long>> queryOperatorFromDBMap = new HashMap<>(10);
        for (DynamicObject row : queryOperatorFromDB) {
            String operatornumber = row.getString("operatornumber");
            String opergrpnumber = row.getString("number");
            Long operGrpId = row.getLong("id");
            Long operId = row.getLong("operatorgrpid");
            // The key joins the operator number and the group number, e.g. operator OP01 in group
            // G01 gives OP01_G01. When several rows share a key, the first row returned wins.
            String uniqueKey = operatornumber + '_' + opergrpnumber;
            if (!queryOperatorFromDBMap.containsKey(uniqueKey)) {
                Map<String, Long> operatorIdMap = new HashMap<>(3);
                operatorIdMap.put("operId", operId);
                operatorIdMap.put("operGrpId", operGrpId);
                queryOperatorFromDBMap.put(uniqueKey, operatorIdMap);
            }
        }

        // 查询出excel中operator和operatorgroup，根据这个组合，去本申请组织的采购组，采购员组合查询，如果查询到，则设置当前excell行数据对应的operator和operatorgroup
        for (int i = 0; i < sourceDataList.size(); i++) {
            List<String> oneRow = sourceDataList.get(i);
            String opgrpCellValue = oneRow.get(operatorgroupCellIndex);
            String opCellValue = oneRow.get(operatorCellIndex);

            if (StringUtils.isNotBlank(opgrpCellValue) && StringUtils.isNotBlank(opCellValue)) {
                List<Object> oneRowValueList = (List<Object>) allValueList.get(i);
                String uniqueKey = opCellValue + '_' + opgrpCellValue;
                Long operId = null;
                Long operGrpId = null;
                Map<String, Long> operatorIdMap = queryOperatorFromDBMap.get(uniqueKey);
                if (operatorIdMap != null) {
                    operId = operatorIdMap.get("operId");
                    operGrpId = operatorIdMap.get("operGrpId");
                }
                // A pair with no match writes null into both columns of that row.
                oneRowValueList.set(operatorValueIndex, operId);
                oneRowValueList.set(operatorgroupValueIndex, operGrpId);
            }
        }

        return result;
    }

    /**
     * 用对应日期替换dateqty字段名。
     */
    private Map<String, List<Object>> rebuildResultKeys(Map<String, List<Object>> result, Map<String, String> dateQtyKeyMap) {
        // Rewrites valuekeys in place. Keys with no dateqty mapping keep their field key.
        List<Object> valuekeys = result.get("valuekeys");
        for (int i = 0; i < valuekeys.size(); i++) {
            String key = (String) valuekeys.get(i);
            String dateStr = dateQtyKeyMap.get(key);
            if (dateStr != null) {
                valuekeys.set(i, dateStr);
            }
        }
        result.put("valuekeys", valuekeys);
        return result;
    }

    /**
     * 获取dateqty字段key和对应日期的映射
     */
    private Map<String, String> getDateQtyMap(List<List<String>> sourceDataList, Map<String, Integer> keyAndIndexMap) {
        Map<String, String> map = new HashMap<>(10);
        try {
            for (Map.Entry<String, Integer> keyAndIndexEntry : keyAndIndexMap.entrySet()) {
                String key = keyAndIndexEntry.getKey();
                // Any key containing "dateqty" counts, the same rule that addOtherKeyAndProp uses.
                if (key.indexOf("dateqty") != -1) {
                    Integer cellIndex = keyAndIndexEntry.getValue();
                    // Rows 0 and 1 are still present here because validation, which removes them,
                    // runs later.
                    List<String> headRow = sourceDataList.get(0);
                    List<String> secondRow = sourceDataList.get(1);
                    String keyField = headRow.get(cellIndex);
                    String dateStr = secondRow.get(cellIndex);
                    map.put(keyField, dateStr);
                }
            }
            return map;
        } catch (Exception e) {
            // Any failure here, such as a second row shorter than the header row, is logged and
            // rethrown as a business exception with a title-row message.
            ForecastPlanImportFormPlugin.log.error(e);
            throw new KDBizException(ResManager.loadKDString("获取标题行数据错误，请检查。", "ForecastPlanImportFormPlugin_29", "scmc-pm-forecast", new Object[]{}));
        }
    }

    /**
     * 校验源数据中数据有效性。
     */
    private List<String> validateSourceDataList(List<List<String>> sourceDataList, Map<String, Integer> keyAndIndexMap, Map<String, IDataEntityProperty> keyAndPropMap
            , Map<String, String> dateQtyKeyMap, List<String> validateErrors) {
        //校验日期字段
        validateErrors = checkDateColumn(keyAndIndexMap, sourceDataList, validateErrors);
        // The date check reads row 1, so it must run before the title rows are removed below.
        if (validateErrors != null && validateErrors.size() > 0) {
            return validateErrors;
        }
        //去除两行标题行数据
        sourceDataList.remove(0);
        // Removing index 0 twice drops both title rows. The caller's list shrinks too, so from
        // here on index i corresponds to Excel row i + 3.
        sourceDataList.remove(0);
        //校验数据是否为空
        if (CommonUtils.isNull(sourceDataList)) {
            // A file that contains only the two title rows fails here.
            validateErrors.add(ResManager.loadKDString("文件内容为空，请检查。", "ForecastPlanImportFormPlugin_17", "scmc-pm-forecast", new Object[0]));
            return validateErrors;
        }
        //校验数据是否满足必填项
        validateErrors = checkMustInput(keyAndIndexMap, sourceDataList, keyAndPropMap, dateQtyKeyMap, validateErrors);
        if (validateErrors != null && validateErrors.size() > 0) {
            return validateErrors;
        }

        // Exceptions from the lookups below become a message holding the stack trace instead of
        // escaping.
        try {
            // The pairing rules run before the generic base data check, and the first rule that
            // fails ends validation.
            validateErrors = checkOperatorAndOperatorGrp(sourceDataList, keyAndIndexMap, keyAndPropMap, validateErrors);
            if (validateErrors != null && validateErrors.size() > 0) {
                return validateErrors;
            }
            // 基础资料 数据校验
            for (Map.Entry<String, Integer> mapEntry : keyAndIndexMap.entrySet()) {
                //key
                String key = mapEntry.getKey();
                Integer cellIndex = mapEntry.getValue();
                IDataEntityProperty dataEntityProperty = keyAndPropMap.get(key);
                // Each base data column is checked against the database with the same lookup that
                // conversion uses later. Blank cells are not looked up; required fields were
                // checked before.
                if (dataEntityProperty instanceof BasedataProp) {
                    HashSet<String> cellValueStringSet = new HashSet<>(10);
                    for (int i = 0; i < sourceDataList.size(); i++) {
                        List<String> oneRow = sourceDataList.get(i);
                        String cellValue = oneRow.get(cellIndex);
                        if (StringUtils.isNotBlank(cellValue)) {
                            cellValueStringSet.add(cellValue);
                        }
                    }
                    //基础资料构建map Map<操作员/采购员/基础资料名称编号, id>
                    BasedataProp basedataProp = (BasedataProp) dataEntityProperty;
                    Map<String, Long> baseDataNumberAndPkMap = getBaseDataNumberAndPkMap(basedataProp, cellValueStringSet);
                    List<String> disableBaseDataNoList = new ArrayList<>(10);
                    //检验源数据是否能在底层数据库中能够查询到基础资料
                    for (String cellValue : cellValueStringSet) {
                        // Numbers in the file with no enabled record are collected. Example: the
                        // file holds M01 and M02, but only M01 is found, so the message reports
                        // [M02].
                        if (!baseDataNumberAndPkMap.containsKey(cellValue)) {
                            disableBaseDataNoList.add(cellValue);
                        }
                    }
                    // Only the first failing base data column is reported, because the method
                    // returns here.
                    if (!disableBaseDataNoList.isEmpty()) {
                        String msg = String.format(ResManager.loadKDString("%1$s编码为 %2$s  不存在或已经被禁用。", "ForecastPlanImportFormPlugin_23", "scmc-pm-forecast", new Object[0])
                                , basedataProp.getDisplayName().toString(), disableBaseDataNoList);
                        validateErrors.add(msg);
                        return validateErrors;
                    }
                }
            }
        } catch (Exception e) {
            validateErrors.add(String.format(ResManager.loadKDString("数据校验错误。%1$s", "ForecastPlanImportFormPlugin_24", "scmc-pm-forecast", new Object[0]), Arrays.toString(e.getStackTrace())));
            return validateErrors;
        }
        return validateErrors;
    }

    /**
     * Required keys come from the dialog's mustinput parameter, a JSON list. Without that
     * parameter nothing is required, not even the quantity columns.
     */
    private List<String> checkMustInput(Map<String, Integer> keyAndIndexMap, List<List<String>> sourceDataList, Map<String, IDataEntityProperty>
            keyAndPropMap, Map<String, String> dateQtyKeyMap, List<String> validateErrors) {
        String mustinput = (String) this.getView().getFormShowParameter().getCustomParam("mustinput");
        if (CommonUtils.isNull(mustinput)) {
            return validateErrors;
        }
        List<String> inputFieldKeys = SerializationUtils.fromJsonString(mustinput, List.class);
        // Every dateqty key is added to the required list, so each quantity cell must be filled.
        inputFieldKeys.addAll(dateQtyKeyMap.keySet());
        if (CommonUtils.isNull(inputFieldKeys)) {
            return validateErrors;
        }
        for (String mustInputKey : inputFieldKeys) {
            Integer cellIndex = keyAndIndexMap.get(mustInputKey);
            // A required field that has no column in the file stops the check with a generic
            // message that does not name the field.
            if (cellIndex == null) {
                validateErrors.add(ResManager.loadKDString("数据校验发生错误，请检查导入文件。", "ForecastPlanImportFormPlugin_18", "scmc-pm-forecast", new Object[0]));
                return validateErrors;
            }
            for (int i = 0; i < sourceDataList.size(); i++) {
                List<String> row = sourceDataList.get(i);
                // A row is flagged when it is too short to reach the column or its cell is blank.
                // Each such cell gives its own message, so the check does not stop at the first
                // bad row.
                if (!CommonUtils.isNull(row) && (row.size() <= cellIndex || StringUtils.isBlank(row.get(cellIndex)))) {
                    IDataEntityProperty iDataEntityProperty = keyAndPropMap.get(mustInputKey);
                    String dateStr = dateQtyKeyMap.get(mustInputKey);
                    String disPlayName = "";
                    // A quantity column is named by its date, e.g. 2021-12-01. A base data field
                    // is named by its name plus a code suffix, because the file holds codes.
                    if (dateStr != null) {
                        disPlayName = dateStr;
                    } else {
                        if (iDataEntityProperty instanceof BasedataProp) {
                            disPlayName = String.format(ResManager.loadKDString("%1$s.编码", "ForecastPlanImportFormPlugin_25", "scmc-pm-forecast", new Object[0]), iDataEntityProperty.getDisplayName().toString());
                        } else {
                            disPlayName = iDataEntityProperty.getDisplayName().toString();
                        }
                    }
                    // i + 3 turns the list index into the Excel row number: two title rows plus
                    // 1-based counting, so index 0 is row 3.
                    validateErrors.add(String.format(ResManager.loadKDString("请填写第 %1$s 行 '%2$s' 字段。", "ForecastPlanImportFormPlugin_20", "scmc-pm-forecast", new Object[0]), i + 3, disPlayName));
                }
            }
        }
        return validateErrors;
    }

    /**
     * 校验operator 和 operatorgroup的关联关系
     */
    private List<String> checkOperatorAndOperatorGrp(List<List<String>> sourceDataList, Map<String, Integer> keyAndIndexMap, Map<String, IDataEntityProperty> keyAndPropMap,
                                                     List<String> validateErrors) {
        // The two columns must appear together. If neither is present the check passes; if exactly
        // one is present it fails.
        Integer operatorKeyIndex = keyAndIndexMap.get("operator");
        Integer operatorGrpKeyIndex = keyAndIndexMap.get("operatorgroup");
        if (operatorKeyIndex == null && operatorGrpKeyIndex == null) {
            return validateErrors;
        }

        if (operatorKeyIndex == null || operatorGrpKeyIndex == null) {
            validateErrors.add(ResManager.loadKDString("采购组合采购员必须同时存在。", "ForecastPlanImportFormPlugin_21", "scmc-pm-forecast", new Object[0]));
            return validateErrors;
        }

        MultiValuedMap<String, String> map = new HashSetValuedHashMap(10);

        boolean hasOperatorValue = false;
        // The first row with only one of the two cells filled ends the check. Rows with both cells
        // blank are allowed.
        for (List<String> row : sourceDataList) {
            String operatorNo = row.get(operatorKeyIndex);
            String operatorGrpNo = row.get(operatorGrpKeyIndex);

            // 采购员和采购组只有一个有值时报错
            if ((StringUtils.isBlank(operatorNo) && StringUtils.isNotBlank(operatorGrpNo))
                    || (StringUtils.isNotBlank(operatorNo) && StringUtils.isBlank(operatorGrpNo))) {
                validateErrors.add(ResManager.loadKDString("采购组和采购员必须同时存在。", "ForecastPlanImportFormPlugin_13", "scmc-pm-forecast", new Object[0]));
                return validateErrors;
            } else {
                if (StringUtils.isNotBlank(operatorGrpNo) && StringUtils.isNotBlank(operatorNo)) {
                    if (!hasOperatorValue) {
                        hasOperatorValue = true;
                    }
                    // Collects, for each operator number, the distinct set of group numbers it is
                    // paired with across all rows.
                    map.put(operatorNo, operatorGrpNo);
                }
            }
        }

        // If both columns are present but every pair is blank, no database check is needed.
        if (!hasOperatorValue) {
            return validateErrors;
        }

        validateErrors = checkOperatorAndOperatorGrpRelation(map, validateErrors);
        return validateErrors;
    }

    /**
     * Checks each operator-group pair from the file against the organization's enabled CGZ groups
     * and their valid operator entries. It adds one message per operator whose groups are not all
     * confirmed, and checks every operator before returning.
     */
    private List<String> checkOperatorAndOperatorGrpRelation(MultiValuedMap<String, String> operatorAndGrpNoMap, List<String> validateErrors) {
        IDataModel model = this.getView().getParentView().getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        Long orgId = (Long) org.getPkValue();
        Set<String> operatorNoSet = operatorAndGrpNoMap.keySet();
        QFilter pkFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter filter = new QFilter("entryentity.operatornumber", "in", operatorNoSet);
        QFilter invalidFilter = new QFilter("entryentity.invalid", "=", Boolean.FALSE);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter groupTypeFilter = new QFilter("operatorgrouptype", "=", "CGZ");
        DynamicObjectCollection queryOperatorFromDB = QueryServiceHelper.query("bd_operatorgroup",
                "id,entryentity.operatornumber as operatornumber,number",
                new QFilter[]{enableFilter, filter, invalidFilter, pkFilter, groupTypeFilter});
        // Builds the database pairs as operator number -> group numbers, the same shape as the map
        // built from the file.
        MultiValuedMap<String, String> map = new HashSetValuedHashMap(10);
        for (DynamicObject oneOperator : queryOperatorFromDB) {
            String operGrpNo = oneOperator.getString("number");
            String operatorNo = oneOperator.getString("operatornumber");
            map.put(operatorNo, operGrpNo);
        }

        // 校验数据库中operator和operatorGroup是否存在
        for (String operatorNoKeyFromExcel : operatorAndGrpNoMap.keySet()) {
            Collection<String> operatorGrpNoFromExcel = operatorAndGrpNoMap.get(operatorNoKeyFromExcel);
            if (operatorGrpNoFromExcel == null || operatorGrpNoFromExcel.isEmpty()) {
                continue;
            }

            ArrayList<String> operatorGrpNoExcelList = new ArrayList<>(operatorGrpNoFromExcel);
            String orgName = org.getString("name");
            Collection<String> operatorGrpNoFromDB = map.get(operatorNoKeyFromExcel);

            if (operatorGrpNoFromDB == null) {
                validateErrors.add(String.format(ResManager.loadKDString(" %1$s 组织下，编码为 %2$s 的采购员已失效或不存在。", "ForecastPlanImportFormPlugin_14", "scmc-pm-forecast", new Object[0]),
                        orgName, operatorNoKeyFromExcel));
            } else {
                ArrayList<String> operatorGrpNoDBList = new ArrayList<>(operatorGrpNoFromDB);
                // Removes the groups found in the database, so what remains are the file's
                // unconfirmed groups. Example: the file has OP01 in {G01, G02} and the database
                // gives {G01}, leaving [G02].
                operatorGrpNoExcelList.removeAll(operatorGrpNoDBList);
            }

            // The message lists the leftover group numbers for this operator.
            if (!operatorGrpNoExcelList.isEmpty()) {
                validateErrors.add(String.format(ResManager.loadKDString("%1$s 组织下，编码为 %2$s 的采购员不在编码 %3$s 采购组中或采购组已禁用、采购员已失效。", "ForecastPlanImportFormPlugin_15", "scmc-pm-forecast", new Object[0]),
                        orgName, operatorNoKeyFromExcel, operatorGrpNoExcelList));
            }
        }

        return validateErrors;
    }

    /**
     * 校验日期字段是否合规
     */
    private List<String> checkDateColumn(Map<String, Integer> keyAndIndexMap, List<List<String>> sourceDataList, List<String> validateErrors) {
        // The plan's expected forecast dates come from datecolumnjson_tag on the parent model as a
        // JSON list of date strings. A blank value gives the message asking for both the plan
        // scheme and the start date.
        IDataModel model = this.getView().getParentView().getModel();
        String dateColumnJson = (String) model.getValue("datecolumnjson_tag");
        if (StringUtils.isBlank(dateColumnJson)) {
            validateErrors.add(ResManager.loadKDString("【预测计划方案】和【计划开始日期】，必须均有值，才能操作计划明细。", "ForecastPlanImportFormPlugin_5", "scmc-pm-forecast", new Object[0]));
            return validateErrors;
        }
        List<String> dateColumnKeyList = SerializationUtils.fromJsonString(dateColumnJson, List.class);
        List<Integer> dateQtyIndex = new ArrayList<>(10);
        for (Map.Entry<String, Integer> entry : keyAndIndexMap.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();
            // Collects the column index of every dateqty key, in header order.
            if (key.indexOf("dateqty") != -1) {
                dateQtyIndex.add(value);
            }
        }
        //如果日期列数不等，validateErrors直接返回不合法 转换日期字段
        List<String> secondRow = sourceDataList.get(1);
        // Dates are compared as text, so 2021-12-01 and 2021-12-1 count as different dates.
        List<String> importDates = new ArrayList<>(10);
        for (int i = 0; i < dateQtyIndex.size(); i++) {
            importDates.add(secondRow.get(dateQtyIndex.get(i)));
        }
        // The check fails only when a plan date is missing from the file. Extra dated columns in
        // the file pass.
        dateColumnKeyList.removeAll(importDates);
        if (dateColumnKeyList.size() > 0) {
            validateErrors.add(ResManager.loadKDString("当前计划方案与导入文件的预测日期不一致，请修改后再导入。", "ForecastPlanImportFormPlugin_6", "scmc-pm-forecast", new Object[0]));
            return validateErrors;
        }
        return validateErrors;
    }

    /**
     * 根据类型获取字段名与id值的映射map
     */
    private Map<String, Long> getBaseDataNumberAndPkMap(BasedataProp basedataProp, HashSet<String> cellValueStringSet) {
        // Maps each number found to its record id. Numbers with no matching record are left out,
        // and callers treat that as invalid during validation and as null during conversion.
        Map<String, Long> baseDataNoAndPkMap = new HashMap<>(10);
        String baseEntityId = basedataProp.getBaseEntityId();
        QFilter enableFilter = null;
        DynamicObjectCollection query = null;
        QFilter noFilter = new QFilter("number", "in", cellValueStringSet);
        // Operators are matched by operatornumber and only need to be not invalid. No organization
        // filter applies to them, unlike other base data.
        if ("bd_operator".equalsIgnoreCase(baseEntityId)) {
            enableFilter = new QFilter("invalid", "=", Boolean.FALSE);
            noFilter = new QFilter("operatornumber", "in", cellValueStringSet);
            query = QueryServiceHelper.query(baseEntityId, "operatornumber,id", new QFilter[]{noFilter, enableFilter});
            query.forEach(row -> baseDataNoAndPkMap.put(row.getString("operatornumber"), row.getLong("id")));
        } else {
            // Other base data must be enabled and visible to the plan's organization under the
            // platform base data filter.
            DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long) org.getPkValue());
            enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            query = QueryServiceHelper.query(baseEntityId, "number,id", new QFilter[]{noFilter, enableFilter, baseDataFilter});
            query.forEach(row -> baseDataNoAndPkMap.put(row.getString("number"), row.getLong("id")));
        }
        return baseDataNoAndPkMap;
    }

    /**
     * 初始化Result
     */
    private Map<String, List<Object>> initResult(Map<String, Integer> keyAndIndexMap, int size, Map<String, List<Object>> result) {
        // The keys follow the column order of the LinkedHashMap. One empty row list is created per
        // data row, sized for every column.
        ArrayList<Object> keyList = new ArrayList<>(keyAndIndexMap.keySet());
        int valueCount = keyAndIndexMap.size();
        ArrayList<Object> allValueList = new ArrayList<>(size);
        result.put("valuekeys", keyList);
        for (int i = 0; i < size; i++) {
            ArrayList<Object> oneRowValue = new ArrayList<>(valueCount);
            allValueList.add(oneRowValue);
        }
        result.put("valuelist", allValueList);
        return result;
    }

    /**
     * 获取excel列数据 根据类型
     */
    private Map<String, List<Object>> getOneColumnValue(int rowListValueIndex, List<List<String>> sourceDataList, Integer cellIndex,
                                                       IDataEntityProperty dataEntityProperty, Map<String, List<Object>> result, List<String> validateErrors) {
        List<Object> allValueList = result.get("valuelist");
        // Each distinct cell value is converted once. A row too short to reach the column
        // contributes "".
        HashSet<String> columnValueSet = new HashSet<>(10);
        for (List<String> oneRow : sourceDataList) {
            if (oneRow != null && oneRow.size() > cellIndex) {
                String cellValue = oneRow.get(cellIndex);
                columnValueSet.add(cellValue);
            } else {
                columnValueSet.add("");
            }

        }
        Map<String, Object> cellValueAndBillValueMap = new HashMap<>();
        if (dataEntityProperty instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) dataEntityProperty;
            // The same lookup as validation in validateSourceDataList (enabled, in the org's
            // scope), so each number takes the id of the record that validation accepted.
            cellValueAndBillValueMap.putAll(getBaseDataNumberAndPkMap(basedataProp, columnValueSet));
        } else if (dataEntityProperty instanceof ComboProp) {
            // Combo cells hold the item's displayed name, which maps to the stored value. A name
            // that matches no item ends up null.
            ComboProp comboProp = (ComboProp) dataEntityProperty;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            for (ValueMapItem item : comboItems) {
                // name  value
                String name = item.getName().toString();
                String value = item.getValue();
                cellValueAndBillValueMap.put(name, value);
            }
        } else if (dataEntityProperty instanceof DateTimeProp) {
            //解析日期
            String displayName = dataEntityProperty.getDisplayName().toString();
            // Blank dates are skipped and end up null. The first date that fails to parse empties
            // valuelist and returns with a message.
            for (String dateStr : columnValueSet) {
                try {
                    if (StringUtils.isBlank(dateStr)) {
                        continue;
                    }
                    Date date = sdf.parse(dateStr);
                    cellValueAndBillValueMap.put(dateStr, date);
                } catch (ParseException e) {
                    log.error(e.getMessage());
                    log.error("解析日期异常。" + dateStr);
                    result.put("valuelist", new ArrayList<>(10));
                    validateErrors.add(String.format(ResManager.loadKDString(" %1$s 格式异常 ： %2$s", "ForecastPlanImportFormPlugin_26", "scmc-pm-forecast", new Object[0]), displayName, dateStr));
                    return result;
                }
            }
        } else if (dataEntityProperty instanceof DecimalProp) {
            //解析数字
            DecimalProp decimalProp = (DecimalProp) dataEntityProperty;
            String displayName = decimalProp.getDisplayName().toString();
            for (String qtyStr : columnValueSet) {
                if (StringUtils.isBlank(qtyStr)) {
                    // A blank decimal cell becomes zero, so an empty quantity imports as 0.
                    cellValueAndBillValueMap.put(qtyStr, BigDecimal.ZERO);
                    continue;
                }
                try {
                    cellValueAndBillValueMap.put(qtyStr, new BigDecimal(qtyStr));
                } catch (NumberFormatException e) {
                    log.error(e.getMessage());
                    validateErrors.add(String.format(ResManager.loadKDString("%1$s 字段格式异常  ： %2$s", "ForecastPlanImportFormPlugin_28", "scmc-pm-forecast", new Object[0]), displayName, qtyStr));
                    result.put("valuelist", new ArrayList<>(10));
                    return result;
                }
            }
        } else if (dataEntityProperty instanceof TextProp) {
            // Text cells pass through unchanged, blanks included.
            for (String qtyStr : columnValueSet) {
                cellValueAndBillValueMap.put(qtyStr, qtyStr);
            }
        } else if (dataEntityProperty instanceof LongProp) {
            String displayName = dataEntityProperty.getDisplayName().toString();
            // id内码
            for (String idStr : columnValueSet) {
                // A non-numeric id stops conversion with a message. A blank id falls through and
                // imports as 0L.
                if (StringUtils.isNotBlank(idStr)) {
                    try {
                        cellValueAndBillValueMap.put(idStr, Long.parseLong(idStr));
                        continue;
                    } catch (NumberFormatException e) {
                        log.error(e.getMessage());
                        validateErrors.add(String.format(ResManager.loadKDString("%1$s 格式异常 ： %2$s", "ForecastPlanImportFormPlugin_27", "scmc-pm-forecast", new Object[0]), displayName, idStr));
                        result.put("valuelist", new ArrayList<>(10));
                        return result;
                    }
                }
                cellValueAndBillValueMap.put(idStr, 0L);
            }
        }
        columnValueSet.clear();
        //数据装入结果中
        for (int i = 0; i < sourceDataList.size(); i++) {
            List<String> oneRow = sourceDataList.get(i);
            String cellValue = oneRow.size() > cellIndex ? oneRow.get(cellIndex) : "";
            // Each row reads its converted value by its cell text. A value missing from the map,
            // or a property type not handled above, gives null.
            Object billValue = cellValueAndBillValueMap.get(cellValue);
            List<Object> rowValue = (List<Object>) allValueList.get(i);
            if (rowValue != null) {
                // Inserting at rowListValueIndex amounts to appending, because columns are
                // processed in valuekeys order.
                rowValue.add(rowListValueIndex, billValue);
            }
        }
        return result;
    }

    /**
     * 获取引入字段key和列序号映射
     */
    private Map<String, Integer> getKeyAndIndexMap(List<String> enableImportKeys, List<String> importDataKeys) {
        //key:引入字段名 value:第几列
        Map<String, Integer> map = new LinkedHashMap<>(10);
        // Header rules: blank headers are skipped. A dotted header containing "number" maps to the
        // part before the first dot, e.g. material.number -> material. An undotted header maps as
        // it is. Other dotted headers are ignored. Only importable keys are kept.
        for (int i = 0; i < importDataKeys.size(); i++) {
            String importDataKey = importDataKeys.get(i);
            if (StringUtils.isBlank(importDataKey)) {
                continue;
            }
            if (importDataKey.indexOf('.') > 0 && importDataKey.contains("number")) {
                String baseDataKey = importDataKey.substring(0, importDataKey.indexOf("."));
                if (enableImportKeys != null && enableImportKeys.contains(baseDataKey)) {
                    map.put(baseDataKey, i);
                }
            } else if (importDataKey.indexOf('.') == -1) {
                // If a key appears in two columns, the later column index wins, but the key keeps
                // its first position in the map.
                if (enableImportKeys != null && enableImportKeys.contains(importDataKey)) {
                    map.put(importDataKey, i);
                }
            }
        }
        // Header order, kept by the LinkedHashMap, fixes the order of valuekeys and of every row's
        // values.
        return map;
    }
}
