/*
 * Runs an entry import on a bill form in three steps. Before the import operation it checks that
 * the scheme, plan start date and date-column tag are filled. After the operation it opens the
 * import form as a modal dialog, passing on the operation's parameters. When that dialog closes
 * with the import callback, it parses the returned JSON into column keys and rows, and splits the
 * rows by whether their id cell is zero. Rows with an id go to updateBillEntryById; the rows it
 * could not match, plus the zero-id rows, go to insertBillEntry, and subclasses implement both
 * steps.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;

/**
 * <p>预测单 - “导入分录”插件
 *
 */
public abstract class AbstractForecastPlanImportPlugin extends AbstractBillPlugIn {

    /** 操作标识：导入分录 */
    private static final String OPKEY_IMPORTENTRY = "importentry";
    /** 动态表单标识：预测单导入表单 */
    private static final String ENTITY_FPIMPORTFORM = "pm_forecasplanimport";
    /** 回调标识：导入 */
    private static final String CLOSECALLBACK_IMPORT = "import";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String operateKey = ((FormOperate) e.getSource()).getOperateKey();
        if (OPKEY_IMPORTENTRY.equals(operateKey)) {
            String errorMsg = this.checkMustInput();
            if (StringUtils.isNotBlank(errorMsg)) {
                // Cancelling here stops the operation, so afterDoOperation never opens the import
                // form while required header fields are empty.
                e.setCancel(true);
                this.getView().showTipNotification(errorMsg);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        if (OPKEY_IMPORTENTRY.equals(operateKey)) {
            FormShowParameter fsp = new FormShowParameter();
            FormOperate formOperate = (FormOperate) e.getSource();
            Map<String, Object> parameter = formOperate.getParameter();
            if (parameter != null) {
                // Copying the operation parameters lets values a subclass adds in its own
                // beforeDoOperation reach the import form as custom params.
                fsp.getCustomParams().putAll(parameter);
            }

            fsp.setFormId(ENTITY_FPIMPORTFORM);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id ties the dialog's closing back to closedCallBack, which acts only on
            // this id.
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_IMPORT));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if (CLOSECALLBACK_IMPORT.equals(actionId)) {
            Object returnData = e.getReturnData();
            // Blank return data means the dialog closed without anything to import.
            if (StringUtils.isBlank(returnData)) {
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, List<Object>> importData = (Map<String, List<Object>>) SerializationUtils
                .fromJsonString(returnData.toString(), Map.class);
            // Expected shape: "valuekeys" lists one field key per column, and each entry of
            // "valuelist" is a row whose cells line up with those keys by index.
            List<Object> valuekeys = importData.get("valuekeys");
            List<Object> valuelist = importData.get("valuelist");
            if (valuekeys == null || valuekeys.isEmpty() || valuelist == null || valuelist.isEmpty()) {
                return;
            }

            // valuekeys must contain "id", because filterListDataById reads this index from every
            // row.
            int idIndex = valuekeys.indexOf("id");

            // Each row lands in exactly one list; for example, ids [0, 101, 0] put the 101 row in
            // hasIdDataList and both zero rows in hasNoIdDataList.
            List<List<Object>> hasIdDataList = this.filterListDataById(idIndex, valuelist, true);
            List<List<Object>> hasNoIdDataList = this.filterListDataById(idIndex, valuelist, false);

            // Stays null when no row carries an id; otherwise it holds the id rows that matched no
            // existing entry.
            Map<Long, Map<String, Object>> hasErrorEntryId = null;
            if (hasIdDataList.size() > 0) {
                hasErrorEntryId = this.updateBillEntryById(idIndex, valuekeys, hasIdDataList);
            }

            // Rows whose ids matched nothing are inserted as new rows, along with the zero-id
            // rows.
            if (hasNoIdDataList.size() > 0 || (hasErrorEntryId != null && !hasErrorEntryId.isEmpty())) {
                this.insertBillEntry(idIndex, valuekeys, hasNoIdDataList, hasErrorEntryId);
            }
        }
    }

    /**
     * <p>更新单据分录数据(修改行)
     */
    protected abstract Map<Long, Map<String, Object>> updateBillEntryById(int idIndex, List<Object> valuekeys,
        List<List<Object>> hasIdDataList);

    /**
     * <p>转换单据分录数据为Map(分录标识为key，行数据为value)
     */
    protected Map<Long, Map<String, Object>> getEntryIdAndValueList(int idIndex, List<Object> valuekeys,
        List<List<Object>> hasIdDataList) {
        // Expects each id cell to already be a Long, and a duplicate id keeps only the later row's
        // values.
        Map<Long, Map<String, Object>> result = new HashMap<>(10);
        for (int i = 0; i < hasIdDataList.size(); i++) {
            List<Object> valueList = hasIdDataList.get(i);
            Long entryId = (Long) valueList.get(idIndex);

            // 行数据转map，key：字段属性标识，value：导入的实际值
            Map<String, Object> oneRowKeyValueMap = this.convertListValueToMapExcludeId(valuekeys, valueList, idIndex);

            result.put(entryId, oneRowKeyValueMap);
        }

        return result;
    }

    /**
     * <p>行数据转map，key：字段属性标识，value：导入的实际值，id列不回写
     */
    protected Map<String, Object> convertListValueToMapExcludeId(List<Object> valuekeys, List<Object> valueList,
        int idIndex) {
        Map<String, Object> oneRowKeyValueMap = new HashMap<>(valuekeys.size());
        for (int j = 0; j < valuekeys.size(); j++) {
            String key = (String) valuekeys.get(j);
            // Skips the id column and columns without a key; for example, keys [id, material, qty]
            // with idIndex 0 give {material, qty}.
            if (j == idIndex || StringUtils.isBlank(key)) {
                continue;
            }

            Object value = valueList.get(j);
            oneRowKeyValueMap.put(key, value);
        }
        return oneRowKeyValueMap;
    }

    /**
     * <p>新增单据分录数据
     */
    protected abstract void insertBillEntry(int idIndex, List<Object> valuekeys, List<List<Object>> hasNoIdDataList,
        Map<Long, Map<String, Object>> hasErrorEntryId);

    /**
     * <p>按单据分录数据id列是否为0进行分组
     */
    protected List<List<Object>> filterListDataById(int idIndex, List<Object> valuelist, boolean isHasId) {
        List<List<Object>> resultList = new ArrayList<>(10);
        for (int i = 0; i < valuelist.size(); i++) {
            @SuppressWarnings("unchecked")
            List<Object> oneRowValue = (List<Object>) valuelist.get(i);
            // Parsing the cell's string form accepts both numeric and string ids; a cell of "0" or
            // 0 both count as no id.
            Long entryId = Long.parseLong(oneRowValue.get(idIndex).toString());
            if (entryId.equals(0L) && !isHasId) {
                resultList.add(oneRowValue);
            } else if (!(entryId.equals(0L)) && isHasId) {
                resultList.add(oneRowValue);
            }
        }
        return resultList;
    }

    /**
     * <p>必录字段填写校验
     */
    protected String checkMustInput() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("forecastplanscheme");
        Date planStartDate = (Date) this.getModel().getValue("planstartdate");
        // 日期标签列
        String dateColumnJson = (String) this.getModel().getValue("datecolumnjson_tag");
        // Returns null when all three values are present, which beforeDoOperation treats as
        // passing; otherwise it returns a localized tip message.
        if (scheme == null || planStartDate == null || StringUtils.isBlank(dateColumnJson)) {
            return ResManager.loadKDString("请填写预测计划方案和计划开始日期，再进行操作。",
                "AbstractForecastPlanImportPlugin_1", "scmc-pm-forecast");
        }
        return null;
    }

}
