/*
 * Manages the forecast plan bill form, whose entry grid holds groups of rows: a parent row of
 * supply type A with no entry group id, followed by child rows built from the scheme's supply type
 * list whose entrygroupid is the parent's id. New parents from a manual add or a multi-material F7
 * pick get fresh ids and generated child rows, and seq values are renumbered so each group sits
 * together. Edits to material, unit, supplier, operator or comment on a parent are copied to its
 * children, and edits to date-column quantities recompute the group's D row. Supply types and date
 * columns come through page-cached lookups, and the per-row enabling of date columns is reapplied
 * after binding and after status-changing operations.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanBillHelper;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSchemeHelper;
import kd.scmc.pm.forecastplan.common.enums.PublishStatusEnums;
import kd.scmc.pm.forecastplan.common.enums.SupplyTypeEnums;

/**
 * Acts as its own listener for material F7 selection and for entry grid data binding, both wired
 * in registerListener.
 */
public class ForecastPlanBillPlugin extends AbstractBillPlugIn implements AfterF7SelectListener, EntryGridBindDataListener {
    /**
     * Page-cache key for the scheme's supply type list as JSON; removed when forecastplanscheme
     * changes so the next lookup reloads it.
     */
    private static final String CACHE_KEY_SUPPLYTYPE = "cache_key_supplytype";
    /**
     * Page-cache key for the date column field keys as JSON; written only when the list is built
     * from the scheme and plan start date, and nothing in this class removes it.
     */
    private static final String CACHE_KEY_DATECOLUMN_LIST = "cache_key_datecolumn_list";
    private static final String AUDIT = "audit";
    private static final String UNAUDIT = "unaudit";
    private static final String SAVE = "save";
    private static final String UNSUBMIT = "unsubmit";
    /**
     * Page-cache key under which exportentry stores the must-input field list as JSON.
     */
    private static final String CACHE_KEY_MUSTINPUT = "mustinput";
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Operations after which afterDoOperation reapplies the date-column enable state.
     */
    private static String[] operateKeys = {AUDIT, UNAUDIT, SAVE, UNSUBMIT};

    /**
     * Without these registrations afterF7Select and entryGridBindData are never called.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit material = getControl("material");
        material.addAfterF7SelectListener(this);
        EntryGrid entryentity = getControl("entryentity");
        entryentity.addDataBindListener(this);
    }

    /**
     * Reapplies the per-row date-column enable state each time the main entry grid binds, so the
     * lock state follows the rows currently bound.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        if ("entryentity".equals(((EntryGrid) e.getSource()).getEntryKey())) {
            setDateQtyEnable();
        }
    }

    /**
     * Applies the same enable state before the form's first bind.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setDateQtyEnable();
    }

    /**
     * Runs only for rows added by the newentry operation, detected through the isManualAddRow flag
     * that beforeDoOperation sets; other row additions leave this method at once.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("entryentity".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities == null || rowDataEntities.length == 0) {
                return;
            }
            // Boolean.parseBoolean accepts "true" in any case, and any other text counts as false.
            String batchAddRow = getPageCache().get("isManualAddRow");
            if (batchAddRow == null || !Boolean.TRUE.equals(Boolean.parseBoolean(batchAddRow))) {
                return;
            }
            // The flag is removed before processing so one newentry click is handled once.
            getPageCache().remove("isManualAddRow");
            int addRowCount = rowDataEntities.length;
            List<String> dateColumnList = getDateColumnListForCacheModel();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // One id per added row is drawn ahead of time so that child rows can point their
            // entrygroupid at the parent's id.
            long[] entryPks = DB.genLongIds("t_pm_fplanentry", addRowCount);
            int pkIndex = 0;
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                DynamicObject row = rowDataEntity.getDataEntity();
                row.set("id", Long.valueOf(entryPks[pkIndex++]));
                int seq = row.getInt("seq");
                Object groupId = row.get("entrygroupid");
                String supplyType = row.getString("type");
                // a new parent row gets its supply-type child rows right after it
                if (SupplyTypeEnums.A.getValue().equals(supplyType)
                        && (groupId == null || ((Long) groupId).longValue() == 0)) {
                    List<String> typeList = getSupplyTypeListForCache();
                    // Generated child rows take seq values right after the parent, e.g. a parent
                    // at seq 5 with three supply types gives children at 6, 7 and 8.
                    List<DynamicObject> addRows = ForecastPlanBillHelper.getAddRows(row, typeList, dateColumnList, true);
                    for (DynamicObject addRow : addRows) {
                        seq++;
                        addRow.set("seq", Integer.valueOf(seq));
                    }
                    entryEntity.addAll(addRows);
                    // Clears the model's changed flag after the generated child rows are added.
                    getModel().setDataChanged(false);
                    getView().updateView("entryentity");
                    setDateQtyEnable();
                    // Stops after the first parent row that qualifies, so any later rows in the
                    // same event are left without an id or children.
                    return;
                }
            }
        }
    }

    /**
     * Regroups the grid after several materials are picked at once in the material F7, so each
     * extra material becomes a parent followed by its own child rows and the picked row's existing
     * children stay directly under it.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("material".equals(key)) {
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            // A single pick needs no regrouping.
            if (listSelectedRowCollection == null || listSelectedRowCollection.size() < 2) {
                return;
            }
            List<String> typeList = getSupplyTypeListForCache();
            List<String> dateColumnList = getDateColumnListForCacheModel();
            DynamicObjectCollection billEntry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // The row index is 0-based and seq is 1-based, so the first extra material row has seq
            // index + 2.
            int addNewStartRowSeq = e.getCurrentRowIndex() + 2;
            int displacedChildSeq = e.getCurrentRowIndex() + 2;
            int addNewSize = listSelectedRowCollection.size() - 1;
            int addNewEndRowSeq = (addNewStartRowSeq + addNewSize) - 1;
            // Rows after the new material rows up to this position are the picked row's child rows
            // that were pushed down and must move back up.
            int addNewEndRowIncludeBatchAddRowIndex = addNewEndRowSeq + typeList.size();
            // One new id per extra material row, which then become parents.
            long[] entryPks = DB.genLongIds("t_pm_fplanentry", addNewSize);
            int currentBillEntrySize = billEntry.size();
            int oneGroupSize = typeList.size() + 1;
            int seq = 1;
            int pkIndex = 0;
            // renumber rows so that every newly selected material is followed by its supply-type child rows
            for (int i = 1; i <= currentBillEntrySize; i++) {
                DynamicObject row = billEntry.get(i - 1);
                int seqNum = row.getInt("seq");
                // Rows before the insertion point keep their seq and only advance the counter.
                if (seqNum < addNewStartRowSeq) {
                    seq++;
                } else if (i == addNewStartRowSeq) {
                    // Skips a full group so that the picked row's children can take the seqs right
                    // after it.
                    seq = oneGroupSize + seq - 1;
                    row.set("seq", Integer.valueOf(seq++));
                    row.set("id", Long.valueOf(entryPks[pkIndex++]));
                    List<DynamicObject> addRows = ForecastPlanBillHelper.getAddRows(row, typeList, dateColumnList, true);
                    for (DynamicObject addRow : addRows) {
                        addRow.set("seq", Integer.valueOf(seq++));
                    }
                    billEntry.addAll(addRows);
                } else if (i <= addNewStartRowSeq || i > addNewEndRowSeq) {
                    // Rows inside the displaced-children window take seqs from displacedChildSeq,
                    // which starts right after the picked row.
                    if (i <= addNewEndRowSeq || i > addNewEndRowIncludeBatchAddRowIndex) {
                        row.set("seq", Integer.valueOf(seq++));
                    } else {
                        row.set("seq", Integer.valueOf(displacedChildSeq++));
                    }
                } else {
                    // Each further new material row becomes a parent with a fresh id and children
                    // numbered right after it.
                    row.set("seq", Integer.valueOf(seq++));
                    row.set("id", Long.valueOf(entryPks[pkIndex++]));
                    List<DynamicObject> addRows = ForecastPlanBillHelper.getAddRows(row, typeList, dateColumnList, true);
                    for (DynamicObject addRow : addRows) {
                        addRow.set("seq", Integer.valueOf(seq++));
                    }
                    billEntry.addAll(addRows);
                }
            }
            // Appended rows sit at the end of the collection, so sorting by seq puts every group
            // back in place.
            Collections.sort(billEntry, (row1, row2) -> {
                return row1.getInt("seq") - row2.getInt("seq");
            });
            // Refreshes the unit cell of the row after the picked one, then the whole grid.
            getView().updateView("unit", e.getCurrentRowIndex() + 1);
            getView().updateView("entryentity");
            setDateQtyEnable();
        }
    }

    /**
     * newentry sets the flag read by afterAddRow. deleteentry is cancelled unless every selected
     * row has publish status A and the selection covers whole groups. exportentry caches the
     * must-input fields.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) e.getSource();
            String key = operate.getOperateKey();
            switch (key) {
                case "newentry":
                    getPageCache().put("isManualAddRow", Boolean.TRUE.toString());
                    return;
                case "deleteentry":
                    EntryGrid entryGrid = getControl("entryentity");
                    int[] rowIndexs = entryGrid.getSelectRows();
                    if (rowIndexs == null || rowIndexs.length == 0) {
                        return;
                    }
                    List<Integer> rowIndexList = new ArrayList<>(10);
                    for (int rowIndex : rowIndexs) {
                        rowIndexList.add(Integer.valueOf(rowIndex));
                    }
                    // Any selected row with another publish status cancels the whole delete.
                    for (int rowIndex : rowIndexs) {
                        String publishStatus = (String) getModel().getValue("publishstatus", rowIndex);
                        if (!PublishStatusEnums.A.getValue().equals(publishStatus)) {
                            getView().showTipNotification(ResManager.loadKDString("只能删除未发布状态的数据。", "ForecastPlanBillPlugin_0", "scmc-pm-forecast", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                    }
                    // When expanding the selection to whole groups adds rows, a parent or child
                    // was left out, e.g. selecting only the parent of a three-child group gives
                    // four join rows against one selected row.
                    HashSet<Integer> joinRows = getJoinRows(rowIndexList);
                    if (joinRows.size() != rowIndexList.size()) {
                        getView().showTipNotification(ResManager.loadKDString("请勾选父行以及所有的子行，进行删除。", "ForecastPlanBillPlugin_1", "scmc-pm-forecast", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    return;
                case "exportentry":
                    getPageCache().put(CACHE_KEY_MUSTINPUT, SerializationUtils.toJsonString(ForecastPlanBillHelper.getMustInputField()));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * These operations can change billstatus, which decides which rows are editable.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (Arrays.asList(operateKeys).contains(operateKey)) {
            setDateQtyEnable();
        }
    }

    /**
     * Copies parent-row field changes down to the children and recalculates gaps when a date
     * column changes.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // An unchanged value (both null, equal, or base data with the same primary key)
            // returns from the whole method, so any later entries in the change set are not
            // processed.
            if (newValue != null || oldValue != null) {
                if (newValue == null || !newValue.equals(oldValue)) {
                    if (!(oldValue instanceof DynamicObject) || !(newValue instanceof DynamicObject) || !((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                        switch (key) {
                            case "material":
                                // A cleared base data field passes null, so the children are
                                // cleared as well.
                                Long materialId = newValue instanceof DynamicObject ? (Long) ((DynamicObject) newValue).getPkValue() : null;
                                setChildRowValue("material", materialId, rowIndex);
                                break;
                            case "forecastplanscheme":
                                // Only the supply type cache is dropped here; the date column
                                // cache is kept.
                                getPageCache().remove(CACHE_KEY_SUPPLYTYPE);
                                break;
                            case "unit":
                                Long unitId = newValue instanceof DynamicObject ? (Long) ((DynamicObject) newValue).getPkValue() : null;
                                setChildRowValue("unit", unitId, rowIndex);
                                break;
                            case "supplier":
                                Long supplierId = newValue instanceof DynamicObject ? (Long) ((DynamicObject) newValue).getPkValue() : null;
                                setChildRowValue("supplier", supplierId, rowIndex);
                                break;
                            case "operator":
                                Long operatorId = newValue instanceof DynamicObject ? (Long) ((DynamicObject) newValue).getPkValue() : null;
                                setChildRowValue("operator", operatorId, rowIndex);
                                break;
                            case "entrycomment":
                                String entryComment = (String) newValue;
                                setChildRowValue("entrycomment", entryComment, rowIndex);
                                break;
                            default:
                                // Any other field goes to changeDateQty, which ignores keys that
                                // are not date columns.
                                changeDateQty(key, rowIndex);
                                break;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Date columns are enabled on a row only when billstatus is "A" and the row type is A, or
     * billstatus is "C" and the row type is C; every other row gets them disabled.
     */
    private void setDateQtyEnable() {
        String billStatus = (String) getModel().getValue("billstatus");
        List<String> dateColumnListForCacheModel = getDateColumnListForCacheModel();
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            String type = (String) getModel().getValue("type", i);
            if (("A".equals(billStatus) && SupplyTypeEnums.A.getValue().equals(type)) || ("C".equals(billStatus) && SupplyTypeEnums.C.getValue().equals(type))) {
                getView().setEnable(Boolean.TRUE, i, dateColumnListForCacheModel.toArray(new String[0]));
            } else {
                getView().setEnable(Boolean.FALSE, i, dateColumnListForCacheModel.toArray(new String[0]));
            }
        }
    }

    /**
     * Expands row indexes to their whole groups. A parent adds every row whose entrygroupid equals
     * its id; a child adds its parent and all its siblings. A row without an id or group id adds
     * only itself.
     */
    private HashSet<Integer> getJoinRows(List<Integer> rowIndexList) {
        HashSet<Integer> joinRows = new HashSet<>(10);
        joinRows.addAll(rowIndexList);
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        for (Integer rowIndex : rowIndexList) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex.intValue());
            String type = entryRowEntity.getString("type");
            if (SupplyTypeEnums.A.getValue().equals(type)) {
                Long id = (Long) entryRowEntity.getPkValue();
                // A parent that has no id yet cannot have children linked to it.
                if (id != null && id.longValue() != 0) {
                    for (int i = 0; i < entryRowCount; i++) {
                        Long groupId = (Long) getModel().getValue("entrygroupid", i);
                        if (groupId != null && id.longValue() == groupId.longValue()) {
                            joinRows.add(Integer.valueOf(i));
                        }
                    }
                }
            } else {
                Long groupId = entryRowEntity.getLong("entrygroupid");
                if (groupId != null && groupId.longValue() != 0) {
                    for (int i = 0; i < entryRowCount; i++) {
                        Long id = (Long) getModel().getValue("entryentity.id", i);
                        Long childGroupId = (Long) getModel().getValue("entrygroupid", i);
                        if (id != null && id.longValue() == groupId.longValue()) {
                            joinRows.add(Integer.valueOf(i));
                        } else if (childGroupId != null && childGroupId.longValue() == groupId.longValue()) {
                            joinRows.add(Integer.valueOf(i));
                        }
                    }
                }
            }
        }
        return joinRows;
    }

    /**
     * Only edits to type A or C rows trigger a recalculation, so the gap values this writes to the
     * D row do not start another one.
     */
    private void changeDateQty(String key, int rowIndex) {
        IDataModel model = getModel();
        List<String> dateColumnList = getDateColumnListForCacheModel();
        if (dateColumnList != null && dateColumnList.contains(key)) {
            String type = (String) model.getValue("type", rowIndex);
            if (SupplyTypeEnums.A.getValue().equals(type) || SupplyTypeEnums.C.getValue().equals(type)) {
                calDateQty4Gap(rowIndex);
            }
        }
    }

    /**
     * Recomputes the gap (D) row of the group containing rowIndex for every date column, and only
     * when the scheme's supply types include D.
     */
    private void calDateQty4Gap(int rowIndex) {
        IDataModel model = getModel();
        List<String> supplyTypeListForCache = getSupplyTypeListForCache();
        if (supplyTypeListForCache != null && supplyTypeListForCache.contains(SupplyTypeEnums.D.getValue())) {
            List<String> dateColumnList = getDateColumnListForCacheModel();
            if (dateColumnList != null) {
                // Columns are handled in list order, so each column reads the gap just written for
                // the previous column, and a change therefore carries forward through all later
                // periods.
                for (String dateColumn : dateColumnList) {
                    String preDateColumn = getPreDateColumn(dateColumn, dateColumnList);
                    BigDecimal req = ZERO;
                    BigDecimal supply = ZERO;
                    BigDecimal adjust = ZERO;
                    BigDecimal gap = ZERO;
                    BigDecimal preGap = ZERO;
                    int gapIndex = 0;
                    List<Integer> rowIndexList = new ArrayList<>(10);
                    rowIndexList.add(Integer.valueOf(rowIndex));
                    // The group is rebuilt for each column from the edited row, so the edited row
                    // may be the parent or a child.
                    HashSet<Integer> joinRows = getJoinRows(rowIndexList);
                    for (Integer joinRow : joinRows) {
                        int index = joinRow.intValue();
                        String type = (String) model.getValue("type", index);
                        if (SupplyTypeEnums.A.getValue().equals(type)) {
                            req = (BigDecimal) model.getValue(dateColumn, index);
                        } else if (SupplyTypeEnums.B.getValue().equals(type)) {
                            supply = (BigDecimal) model.getValue(dateColumn, index);
                        } else if (SupplyTypeEnums.C.getValue().equals(type)) {
                            adjust = (BigDecimal) model.getValue(dateColumn, index);
                        } else if (SupplyTypeEnums.D.getValue().equals(type)) {
                            gapIndex = index;
                            if (StringUtils.isNotBlank(preDateColumn)) {
                                // The first column has no previous column, so its previous gap
                                // stays zero.
                                preGap = (BigDecimal) model.getValue(preDateColumn, index);
                            }
                        }
                    }
                    // gap = (adjust if set, otherwise supply) - requirement + previous period's gap
                    if (adjust.compareTo(ZERO) == 0) {
                        gap = supply.subtract(req).add(preGap);
                    } else {
                        gap = adjust.subtract(req).add(preGap);
                    }
                    // Example: supply 100, requirement 80, adjustment 0 and previous gap 0 give
                    // 20; in the next column supply 50 and requirement 60 then give 50 - 60 + 20 =
                    // 10. A gap row at index 0 counts as not found and is not written.
                    if (gapIndex != 0) {
                        model.setValue(dateColumn, gap, gapIndex);
                    }
                }
            }
        }
    }

    /**
     * Returns the entry just before key in the list, or null when key is first or absent; for [d1,
     * d2, d3], d2 gives d1 and d1 gives null.
     */
    private String getPreDateColumn(String key, List<String> dateColumnList) {
        String preDateColumn = null;
        if (dateColumnList == null || key == null) {
            return null;
        }
        for (String dateColumn : dateColumnList) {
            if (dateColumn == null || !dateColumn.equals(key)) {
                preDateColumn = dateColumn;
            } else {
                return preDateColumn;
            }
        }
        return null;
    }

    /**
     * Acts only on a saved parent row (nonzero id, type A, no group id) and writes the value to
     * every row whose entrygroupid equals that id. Child rows return early, so a value pushed down
     * to a child goes no further.
     */
    private void setChildRowValue(String entryKey, Object entryValue, int rowIndex) {
        IDataModel model = getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        String type = entryRowEntity.getString("type");
        Long groupId = entryRowEntity.getLong("entrygroupid");
        Long id = (Long) entryRowEntity.getPkValue();
        if (id == null || id.longValue() == 0) {
            return;
        }
        int entryRowCount = model.getEntryRowCount("entryentity");
        if (!SupplyTypeEnums.A.getValue().equals(type) || (groupId != null && groupId.longValue() != 0)) {
            return;
        }
        for (int i = 0; i < entryRowCount; i++) {
            Long childGroupId = (Long) model.getValue("entrygroupid", i);
            if (id != null && childGroupId != null && id.longValue() == childGroupId.longValue()) {
                model.setValue(entryKey, entryValue, i);
            }
        }
    }

    /**
     * Reads the supply type list from the page cache, or loads it from the selected scheme and
     * caches it. With no scheme it returns an empty list and caches nothing, so the next call
     * tries again.
     */
    private List<String> getSupplyTypeListForCache() {
        List<String> result = new ArrayList<>();
        String cache = getPageCache().get(CACHE_KEY_SUPPLYTYPE);
        if (StringUtils.isNotBlank(cache)) {
            result = SerializationUtils.fromJsonStringToList(cache, String.class);
        } else {
            DynamicObject scheme = (DynamicObject) getModel().getValue("forecastplanscheme");
            if (scheme != null) {
                Long schemeId = (Long) scheme.getPkValue();
                result = ForecastPlanSchemeHelper.getSupplyTypeList(schemeId);
                getPageCache().put(CACHE_KEY_SUPPLYTYPE, SerializationUtils.toJsonString(result));
            }
        }
        return result;
    }

    /**
     * Uses the cached date column list first, then the JSON held in datecolumnjson_tag, and lastly
     * builds the list from the scheme and plan start date. It returns an empty list when there is
     * no model or either input is missing.
     */
    private List<String> getDateColumnListForCacheModel() {
        List<String> dateColumnList = new ArrayList<>(16);
        String dateColumnCache = getPageCache().get(CACHE_KEY_DATECOLUMN_LIST);
        if (StringUtils.isNotBlank(dateColumnCache)) {
            dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnCache, String.class);
        } else {
            IDataModel model = getModel();
            if (model == null) {
                return dateColumnList;
            }
            // The list parsed from this field is not put into the page cache, so it is parsed
            // again on each call until a scheme-built list is cached.
            String dateColumnJson = (String) model.getValue("datecolumnjson_tag");
            if (StringUtils.isNotBlank(dateColumnJson)) {
                dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
            } else {
                DynamicObject scheme = (DynamicObject) model.getValue("forecastplanscheme");
                Date date = (Date) model.getValue("planstartdate");
                if (scheme != null && date != null) {
                    Long schemeId = (Long) scheme.getPkValue();
                    dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, date);
                    getPageCache().put(CACHE_KEY_DATECOLUMN_LIST, SerializationUtils.toJsonString(dateColumnList));
                }
            }
        }
        return dateColumnList;
    }
}
