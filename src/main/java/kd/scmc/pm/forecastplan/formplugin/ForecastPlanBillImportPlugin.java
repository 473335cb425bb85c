/*
 * Implements the forecast plan entry import on the "entryentity" grid. Update writes imported
 * values into existing rows of supply type A whose entry id matches, and returns the rows it did
 * not match. Insert appends those rows and the id-less rows as new entries, each with a generated
 * id, default type and publish status, and a date-quantity JSON tag. After each inserted row it
 * adds the helper-built extra rows, numbering seq so they follow it, then refreshes the grid and
 * per-row editability. Date column names come from the page cache, the bill's saved tag, or the
 * scheme and start date. Before the import it adds the must-input fields to the operation
 * parameters.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanBillHelper;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSchemeHelper;
import kd.scmc.pm.forecastplan.common.enums.SupplyTypeEnums;

/**
 * <p>预测单 - 分录导入插件
 *
 */
public class ForecastPlanBillImportPlugin extends AbstractForecastPlanImportPlugin {

    /** 缓存Key：供给类型 */
    private static final String CACHE_KEY_SUPPLYTYPE = "cache_key_supplytype";
    /** 缓存Key：日期列字符串集合 */
    private static final String CACHE_KEY_DATECOLUMN_LIST = "cache_key_datecolumn_list";
    /** 操作标识：导入分录 */
    private static final String OPKEY_IMPORTENTRY = "importentry";
    /** 必须字段 */
    private static final String CACHE_KEY_MUSTINPUT = "mustinput";

    @Override
    public Map<Long, Map<String, Object>> updateBillEntryById(int idIndex, List<Object> valuekeys,
        List<List<Object>> hasIdDataList) {
        // 1、转化为Map
        Map<Long, Map<String, Object>> entryIdAndValueList = this.getEntryIdAndValueList(idIndex, valuekeys,
            hasIdDataList);

        List<Long> matchEntryIds = new ArrayList<>(10);

        // 2、遍历单据分录，更新单据分录行
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            // 只修改类型为A的行
            String type = (String) this.getModel().getValue("type", i);
            // Rows of other types are skipped even if their id matches, so that id stays in the
            // returned map and its row is later inserted as a new row.
            if (!SupplyTypeEnums.A.getValue().equals(type)) {
                continue;
            }

            Long entryId = (Long) this.getModel().getValue("entryentity.id", i);
            Map<String, Object> oneRowMap = entryIdAndValueList.get(entryId);
            if (oneRowMap != null) {
                for (Map.Entry<String, Object> entry : oneRowMap.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    this.getModel().setValue(key, value, i);
                }
                // Collected separately and removed after the loop rather than removed from the map
                // during iteration.
                matchEntryIds.add(entryId);
            }
        }

        // 3、去除已经更新的分录行
        matchEntryIds.forEach(matchEntryId -> {
            entryIdAndValueList.remove(matchEntryId);
        });

        // Holds only imported rows whose id matched no type-A entry row; the base class passes
        // them to insertBillEntry.
        return entryIdAndValueList;
    }

    @Override
    public void insertBillEntry(int idIndex, List<Object> valuekeys, List<List<Object>> hasNoIdDataList,
        Map<Long, Map<String, Object>> hasErrorEntryId) {
        // Unmatched-id rows come first, then the zero-id rows; both are maps with the id column
        // already dropped, so every inserted row gets a fresh id.
        List<Map<String, Object>> allInsertValueMap = new ArrayList<>(10);
        if (hasErrorEntryId != null) {
            Collection<Map<String, Object>> values = hasErrorEntryId.values();
            for (Map<String, Object> oneRowValue : values) {
                allInsertValueMap.add(oneRowValue);
            }
        }

        for (int i = 0; i < hasNoIdDataList.size(); i++) {
            List<Object> valueList = hasNoIdDataList.get(i);
            // 忽略导入数据的id
            Map<String, Object> oneRowKeyValueMap = this.convertListValueToMapExcludeId(valuekeys, valueList, idIndex);

            allInsertValueMap.add(oneRowKeyValueMap);
        }

        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        ComboProp typeComboProp = (ComboProp) dataEntityType.findProperty("type");
        ComboProp publishstatusComboProp =
            (ComboProp) dataEntityType.findProperty("publishstatus");
        Object defaultType = typeComboProp.getDefValue();
        Object defaultPublishstatus = publishstatusComboProp.getDefValue();

        // 预先批量生成ID，并设置默认值
        long[] entryIds = DB.genLongIds("t_pm_fplanentry", allInsertValueMap.size() * 4);
        int entryIdIndex = 0;
        DynamicObjectCollection entryEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Seq numbering continues from the current row count; with 5 existing rows, the first new
        // row gets seq 6.
        int rowIndex = entryEntity.size();

        DynamicObject scheme = (DynamicObject) this.getModel().getValue("forecastplanscheme");

        List<String> dateColumnList = this.getDateColumnListForCacheModel();
        // With no date columns this returns before any row is added, so nothing is inserted.
        if (dateColumnList == null || dateColumnList.isEmpty()) {
            return;
        }

        EntryType entryType = null;
        for (int i = 0; i < allInsertValueMap.size(); i++) {
            DynamicObject row = entryEntity.addNew();
            // The entry type is taken from the first new row and reused for property lookups on
            // every later row.
            if (entryType == null) {
                entryType = (EntryType) row.getDataEntityType();
            }

            Map<String, Object> oneRowValue = allInsertValueMap.get(i);
            row.set("id", entryIds[entryIdIndex]);
            // Imported values are written after these defaults, so an imported "type" or
            // "publishstatus" column overrides them.
            row.set("type", defaultType);
            row.set("publishstatus", defaultPublishstatus);
            rowIndex++;
            row.set("seq", rowIndex);

            for (Map.Entry<String, Object> valueEntry : oneRowValue.entrySet()) {
                String key = valueEntry.getKey();
                IDataEntityProperty property = entryType.findProperty(key);
                Object value = valueEntry.getValue();
                // Basedata fields are set through their "_id" property using the imported primary
                // key; a null value falls through to a plain set on the field itself.
                if (property instanceof BasedataProp && value != null) {
                    row.set(key + "_id", value);
                    continue;
                }
                row.set(key, value);
            }
            entryIdIndex++;

            // 计算日期列分量json_tag
            Map<String, BigDecimal> dateQtyMap = new LinkedHashMap<>(dateColumnList.size());
            for (String dateColumn : dateColumnList) {
                BigDecimal qty = row.getBigDecimal(dateColumn);
                dateQtyMap.put(dateColumn, qty);
            }
            String dateQtyJson = SerializationUtils.toJsonString(dateQtyMap);
            row.set("dateqtyjson_tag", dateQtyJson);

            // 生成附加行并插入分录
            List<DynamicObject> addRows = ForecastPlanBillHelper.getAddRows(row,
                ForecastPlanSchemeHelper.getSupplyTypeList((Long) scheme.getPkValue()),
                this.getDateColumnListForCacheModel(), true);
            // Extra rows get seq numbers right after their source row; with 5 existing rows and
            // one imported row producing two extra rows, seqs are 6, 7 and 8.
            for (DynamicObject addRow : addRows) {
                rowIndex++;
                addRow.set("seq", rowIndex);
            }
            entryEntity.addAll(addRows);
        }

        // Rows were added directly to the data entity, so the model cache and grid are refreshed
        // before editability is reapplied to the new rows.
        this.getModel().updateCache();
        this.getView().updateView("entryentity");
        this.setDateQtyEnable();
    }

    /**
     * <p>获取日期列名集合
     */
    private List<String> getDateColumnListForCacheModel() {
        // Lookup order is page cache, then the bill's saved tag, then a computation from scheme
        // and start date; only the computed list is written to the cache.
        List<String> dateColumnList = new ArrayList<>(16);
        String dateColumnCache = this.getPageCache().get(CACHE_KEY_DATECOLUMN_LIST);
        if (StringUtils.isNotBlank(dateColumnCache)) {
            dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnCache, String.class);
        } else {
            IDataModel model = this.getModel();
            if (model == null) {
                // An absent model, or a missing scheme or start date, yields an empty list.
                return dateColumnList;
            }

            // 尝试从单据获取已保存的日期列名集合
            String dateColumnJson = (String) model.getValue("datecolumnjson_tag");
            if (StringUtils.isNotBlank(dateColumnJson)) {
                dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
            } else {
                // 单据数据还未保存，自动计算
                DynamicObject scheme = (DynamicObject) model.getValue("forecastplanscheme");
                Date date = (Date) model.getValue("planstartdate");
                if (scheme != null && date != null) {
                    Long schemeId = (Long) scheme.getPkValue();
                    dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, date);

                    this.getPageCache().put(CACHE_KEY_DATECOLUMN_LIST, SerializationUtils.toJsonString(dateColumnList));
                }
            }
        }

        return dateColumnList;
    }

    /**
     * <p>设置日期列分量列的可编辑性
     */
    private void setDateQtyEnable() {
        // Date columns are editable only for bill status A with a type-A row, or status C with a
        // type-C row; for example, status A with a type-C row is locked.
        String billStatus = (String) this.getModel().getValue("billstatus");
        // 获取所有日期列
        List<String> dateColumnListForCacheModel = this.getDateColumnListForCacheModel();
        // 遍历所有行数据修改，设置相应字段可编辑性
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            String type = (String) this.getModel().getValue("type", i);

            // 单据状态A & 类型A || 单据状态C & 类型C
            if (("A".equals(billStatus)
                && SupplyTypeEnums.A.getValue().equals(type))
                || ("C".equals(billStatus)
                    && SupplyTypeEnums.C.getValue().equals(type))) {
                // 日期列全设置可编辑
                this.getView().setEnable(Boolean.TRUE, i,
                    dateColumnListForCacheModel.toArray(new String[0]));
            } else {
                // 日期列不可编辑
                this.getView().setEnable(Boolean.FALSE, i,
                    dateColumnListForCacheModel.toArray(new String[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // The base check runs first in super; this then merges the must-input field list as JSON
        // under "mustinput" into the operation parameters, which the base afterDoOperation copies
        // into the import form's custom params.
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        if (OPKEY_IMPORTENTRY.equals(operateKey)) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put(CACHE_KEY_MUSTINPUT,
                SerializationUtils.toJsonString(ForecastPlanBillHelper.getMustInputField()));
            op.getParameter().putAll(param);
        }
    }
}
