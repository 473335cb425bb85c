/*
 * Gives a forecast plan bill one quantity column in its entry grid for each name in the header
 * JSON list datecolumnjson_tag, which is built from the forecast plan scheme and the plan start
 * date. The columns are added at each layer the form builds: control metadata
 * (loadCustomControlMetas, createGridColumns), the entity type as non-persisted copies of the qty
 * property (getEntityType), and runtime controls (onGetControl, beforeBindData). Row quantities
 * are stored in each row's dateqtyjson_tag map: afterBindData spreads that map onto the columns,
 * and save or submit gathers the columns back into it. The page cache holds the column list JSON
 * that these handlers share, plus the old scheme id and start date, so a cancelled change can be
 * undone. Changing the scheme or start date rebuilds the list, which clears the entry rows and
 * pushes the new columns to the client.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.scmc.pm.business.helper.OperatorGroupHelper;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSchemeHelper;

/**
 * Registers itself as the F7 listener for the operator and unit fields and narrows their selection
 * lists in beforeF7Select.
 */
public class ForecastPlanTplPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /** 动态列字段集合缓存的Key */
    private static final String CACHE_KEY_DATECOLUMN_LIST = "cache_key_datecolumn_list";// 动态列字段集合缓存的Key
    /**
     * Page cache flag set by the first getEntityType call, so only that call reads the column list
     * from the saved bill; later calls use the cache or the model.
     */
    private static final String CACHE_KEY_INITED = "inited";
    /** 预测计划方案变更缓存的Key */
    private static final String CACHE_KEY_SCHEMEID = "schemeid";// 预测计划方案变更缓存的Key
    /** 计划开始日期变更缓存的Key */
    private static final String CACHE_KEY_PLANSTARTDATE = "planstartdate";// 计划开始日期变更缓存的Key
    /** 保存操作Key */
    private static final String SAVE = "save";
    /** 提交操作Key */
    private static final String SUBMIT = "submit";
    /** 新增分录操作Key */
    private static final String ENTRY_NEWENTRY = "newentry";
    /**
     * Field and entity keys of this bill; the switch statements below compare property names
     * against these strings.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String QTY = "qty";
    private static final String OPERATOR = "operator";
    private static final String OPERATORGROUP = "operatorgroup";
    /**
     * OPERATORGRP reads the group from a selected operator, and OPERATORGRPID names the same field
     * in the operator list filter.
     */
    private static final String OPERATORGRP = "operatorgrpid";
    private static final String OPERATORGRPID = "operatorgrpid";
    private static final String UNIT = "unit";
    private static final String BASEUNIT = "baseunit";
    private static final String MATERIAL = "material";
    private static final String ORG = "org";
    private static final String INVALID = "invalid";
    private static final String ISDEFAULT = "isdefault";
    private static final String ENABLE = "enable";
    private static final String FORECASTPLANSCHEME = "forecastplanscheme";
    private static final String PLANSTARTDATE = "planstartdate";
    /**
     * Header field holding the JSON array of date column names; each name is also the key of one
     * dynamic qty column.
     */
    private static final String DATECOLUMNJSON_TAG = "datecolumnjson_tag";
    /**
     * Entry row field holding a JSON object from date column name to quantity; this is the stored
     * form of the dynamic columns, which are not saved themselves.
     */
    private static final String DATEQTYJSON_TAG = "dateqtyjson_tag";
    private static final String SCMC_PM_FORECAST = "scmc-pm-forecast";
    /**
     * Turns the old plan start date into a page cache string and parses it back; only the day is
     * kept, so a restored date loses its time of day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private final static Log log = LogFactory.getLog(ForecastPlanTplPlugin.class);

    /**
     * 这里添加动态列到单据体entryentity
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter parameter = (BillShowParameter) e.getSource();
        Object pkId = parameter.getPkId();
        String formId = parameter.getFormId();
        // A new bill has no saved column list, so its columns come later from createGridColumns,
        // once a scheme and a start date are known.
        if (pkId == null) {
            return;
        }
        // 查询头上的数据日期列json字段(只拿需要的字段, datecolumnjson_tag)
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(pkId, formId, DATECOLUMNJSON_TAG);
        if (dyn != null) {
            String dateColumnJson = dyn.getString(DATECOLUMNJSON_TAG);
            if (StringUtils.isNotBlank(dateColumnJson)) {
                List<String> dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
                if (dateColumnList == null || dateColumnList.isEmpty()) {
                    // 没有动态列，直接返回
                    return;
                }
                // The full entry control, with the original fields plus one qty column per name,
                // is added to the custom control metas so the client lays out the grid with these
                // columns; a null means the form has no entryentity control.
                EntryAp entryAp = createAllEntryAp(dateColumnList, formId);
                if (entryAp == null) {
                    return;
                }
                Map<String, Object> control = entryAp.createControl();
                e.getItems().add(control);
            }
        }
    }

    /**
     * 这里是获取IDataModel对象创建前客户自定义的动态属性列,添加动态列
     **/
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        List<String> dateColumnList = null;// 首次加载从数据库取日期列，之后从缓存或模型取
        // Only the first call reads the list from the database by the bill's pkId; later calls use
        // the page cache or the current model.
        if (this.getPageCache().get(CACHE_KEY_INITED) == null) {
            dateColumnList = getDateColumnListForCacheDB();
            this.getPageCache().put(CACHE_KEY_INITED, "true");
        } else {
            dateColumnList = getDateColumnListForCacheModel();
        }
        if (dateColumnList == null || dateColumnList.isEmpty()) {
            // 没有动态列，直接返回
            return;
        }
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Properties are added to a clone of the original type, and the clone is then set as
            // the new entity type.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("SuppDemAdjustEntryPlugin", exp.getMessage()));
        }
        // 获取单据体类型
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
        // 复制现存的数量属性类型，新的数量列字段为拷贝对象
        DynamicProperty qty = entryType.getProperty(QTY);
        for (String dateColumn : dateColumnList) {
            QtyProp qtyProp = new QtyProp();
            try {
                // Each column gets its own clone of the qty property, so it has qty's type and
                // settings; if cloning fails, the error is logged and the bare QtyProp created
                // above is used instead.
                qtyProp = (QtyProp) qty.clone();
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                log.error(cloneNotSupportedException.getMessage());
            }
            qtyProp.setName(dateColumn);
            qtyProp.setDisplayName(new LocaleString(dateColumn));
            qtyProp.setDbIgnore(true);// 标记为逻辑字段
            // Registering the property under the column name lets row.set and row.getBigDecimal
            // use that name, as afterBindData and batchDealDateQty do; its value reaches the
            // database only through dateqtyjson_tag.
            entryType.registerSimpleProperty(qtyProp);
        }
        e.setNewEntityType(newMainType);
        // 创建单据体动态控件并加入到单据体中
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // createDynamicEntryAp yields only the date column controls, so appending them to the grid
        // does not repeat its existing fields; for example, names A and B add exactly two
        // controls.
        EntryAp dynamicEntryAp = createDynamicEntryAp(dateColumnList, this.getFormId());
        if (dynamicEntryAp == null) {
            return;
        }
        List<Control> newItems = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control item : newItems) {
            // Controls built from metadata are attached to this page's view before they join the
            // grid.
            item.setView(this.getView());
        }
        List<Control> items = entryGrid.getItems();
        items.addAll(newItems);
    }

    /**
     * 这里是创建动态列指定控件类型
     */
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // This is usually answered from the page cache; for a saved bill whose cache is empty, it
        // reads datecolumnjson_tag from the database and caches it.
        List<String> dateColumnList = getDateColumnListForCacheDB();
        // Only keys that are date column names get a control here; any other key is left to the
        // framework. The QtyEdit uses the column name as its id and key and is bound to
        // entryentity.
        if (dateColumnList != null && !dateColumnList.isEmpty() && dateColumnList.contains(key)) {
            QtyEdit qtyEdit = new QtyEdit();
            qtyEdit.setId(key);
            qtyEdit.setKey(key);
            qtyEdit.setEntryKey(ENTRYENTITY);
            qtyEdit.setView(this.getView());
            e.setControl(qtyEdit);
        }
    }

    /** 在单据体动态控件加载前动态把控件加入到单据体中 */
    public void beforeBindData(EventObject e) {
        List<String> dateColumnList = getDateColumnListForCacheModel();
        if (dateColumnList == null || dateColumnList.isEmpty()) {
            // 没有动态列，直接返回
            return;
        }
        // Runtime controls for the date columns are appended to the grid here, using the list from
        // the page cache or from the model.
        EntryAp dynamicEntryAp = createDynamicEntryAp(dateColumnList, this.getFormId());
        if (dynamicEntryAp == null) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /** 注册回调监听事件 */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 操作人
        BasedataEdit operatorEdit = this.getControl(OPERATOR);
        // The null checks let the plugin run on a form that lacks either field.
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }
        // 单位
        BasedataEdit unitEdit = this.getControl(UNIT);
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
    }

    /** 单据加载后，把单据体dateqtyjson_tag按照日期列拍平赋值到对应动态列上 */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getView().getModel();
        List<String> dateColumnList = getDateColumnListForCacheModel();
        if (dateColumnList == null || dateColumnList.isEmpty()) {
            // 没有动态列，直接返回
            return;
        }
        // Values are set directly on the row objects rather than through model.setValue, so the
        // updateView below is needed to show them.
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject row : billEntrys) {
            String dateQtyJson = row.getString(DATEQTYJSON_TAG);
            if (StringUtils.isNotBlank(dateQtyJson)) {
                // For example, a row holding {"A":5,"B":3} gets 5 in column A and 3 in column B.
                Map<String, BigDecimal> dateQtyMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(dateQtyJson, Map.class);
                if (dateQtyMap == null || dateQtyMap.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, BigDecimal> entry : dateQtyMap.entrySet()) {
                    String key = entry.getKey();
                    Object rawValue = entry.getValue();
                    // Integer values are converted to BigDecimal; any other value type, null
                    // included, is written as zero.
                    BigDecimal value = BigDecimal.ZERO;
                    if (rawValue instanceof BigDecimal) {
                        value = (BigDecimal) rawValue;
                    } else if (rawValue instanceof Integer) {
                        value = new BigDecimal((Integer) rawValue);
                    }
                    row.set(key, value);
                }
            }
        }
        // The grid is refreshed, and then the dirty flag is cleared so that loading alone does not
        // count as an edit.
        this.getView().updateView(ENTRYENTITY);
        model.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Object planSchemeObj = model.getValue(FORECASTPLANSCHEME);
        // When the new bill has no scheme yet, the scheme that is both default and enabled is
        // loaded from cache; if there is none, the bill stays without date columns.
        if (planSchemeObj == null) {
            QFilter defaultFilter = new QFilter(ISDEFAULT, QCP.equals, true);
            QFilter enableFilter = new QFilter(ENABLE, QCP.equals, true);
            DynamicObject defScheme = BusinessDataServiceHelper.loadSingleFromCache("pm_forecastplanscheme", new QFilter[]{defaultFilter, enableFilter});
            if (defScheme == null) {
                return;
            }
            model.setValue(FORECASTPLANSCHEME, defScheme.getPkValue());
            // 设置新的数据日期列json值
            resetDataColumnJsonValue();
            Object dateColumnJson = this.getModel().getValue(DATECOLUMNJSON_TAG);
            // 重新设置动态列集合
            List<String> dateColumnList = new ArrayList<>(16);
            if (StringUtils.isNotBlank(dateColumnJson)) {
                String dateColumnJsonStr = (String) dateColumnJson;
                dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJsonStr, String.class);
                // json串存到缓存集合
                this.getPageCache().put(CACHE_KEY_DATECOLUMN_LIST, dateColumnJsonStr);
            }
            // Rows are cleared before the new columns are pushed, as in the DATECOLUMNJSON_TAG
            // branch of propertyChanged.
            model.deleteEntryData(ENTRYENTITY);
            createGridColumns(dateColumnList, this.getFormId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each change in the set is handled on its own; rowIndex matters only for entry fields
        // such as material and operator.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // A change that leaves the value the same is skipped, and the next row is handled. This
            // covers both null, an equal value, or two objects with the same primary key.
            if (newValue == null && oldValue == null) {
                continue;
            }
            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }
            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
                if (((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                    continue;
                }
            }
            switch (key) {
                case FORECASTPLANSCHEME:
                    // When a scheme was already set, the old id is cached first so confirmCallBack
                    // can restore it on cancel, and then the user is asked; going from empty to a
                    // scheme rebuilds the columns at once.
                    if (newValue instanceof DynamicObject) {// 变成一个非空值
                        if (oldValue != null) {
                            // 弹框确认是否清单
                            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(FORECASTPLANSCHEME, this);
                            this.getPageCache().put(CACHE_KEY_SCHEMEID, ((DynamicObject) oldValue).getPkValue().toString());
                            this.getView().showConfirm(ResManager.loadKDString("预测计划方案切换，将清除单据信息，是否确认切换", "ForecastPlanTplPlugin_3", SCMC_PM_FORECAST),
                                    MessageBoxOptions.OKCancel, callBackListener);
                        } else {
                            // 从原空值变成现在的新值
                            resetDataColumnJsonValue();
                        }
                    } else {// 变成一个空值，只缓存原值
                        // Clearing the scheme only remembers the old id; the columns stay until a
                        // new scheme is chosen.
                        if (oldValue != null) {
                            this.getPageCache().put(CACHE_KEY_SCHEMEID, ((DynamicObject) oldValue).getPkValue().toString());
                        }
                    }
                    break;
                case PLANSTARTDATE:
                    // Same flow as the scheme: a replaced date is cached as a yyyy-MM-dd string
                    // before the user is asked, and a first date rebuilds the columns at once.
                    if (newValue instanceof Date) {// 变成一个非空值
                        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(PLANSTARTDATE, this);
                        if (oldValue != null) {
                            this.getPageCache().put(CACHE_KEY_PLANSTARTDATE, sdf.format((Date) oldValue));
                            this.getView().showConfirm(ResManager.loadKDString("计划开始日期切换，将清除单据信息，是否确认切换", "ForecastPlanTplPlugin_4", SCMC_PM_FORECAST),
                                    MessageBoxOptions.OKCancel, callBackListener);
                        } else {
                            resetDataColumnJsonValue();
                        }
                    } else {
                        if (oldValue != null) {
                            this.getPageCache().put(CACHE_KEY_PLANSTARTDATE, sdf.format((Date) oldValue));
                        }
                    }
                    break;
                // Reached when resetDataColumnJsonValue writes new JSON: the JSON is cached, all
                // rows are cleared and the new columns are sent. Equal JSON is skipped by the
                // checks above, so an unchanged list leaves the rows in place; null JSON clears
                // the rows and sends no columns.
                case DATECOLUMNJSON_TAG:// 日期列json实体属性值改变
                    // 重新设置动态列集合
                    List<String> dateColumnList = new ArrayList<>(16);
                    if (newValue instanceof String) {
                        // json串存到缓存集合
                        String dateColumnJson = (String) newValue;
                        dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
                        this.getPageCache().put(CACHE_KEY_DATECOLUMN_LIST, dateColumnJson);
                    }
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    createGridColumns(dateColumnList, this.getFormId());
                    break;
                case MATERIAL:
                    // The unit is cleared first and then set to the new material's base unit if it
                    // has one, so no unit from the old material remains.
                    this.getModel().setValue(UNIT, null, rowIndex);
                    if (newValue instanceof DynamicObject) {
                        DynamicObject material = (DynamicObject) newValue;
                        DynamicObject baseUnit = material.getDynamicObject(BASEUNIT);
                        if (baseUnit != null) {
                            this.getModel().setValue(UNIT, baseUnit.getPkValue(), rowIndex);
                        }
                    } else {
                        this.getModel().setValue(UNIT, null, rowIndex);
                    }
                    break;
                case OPERATOR:
                    // The row's operator group follows the chosen operator and is cleared along
                    // with it.
                    if (newValue instanceof DynamicObject) {
                        DynamicObject operator = (DynamicObject) newValue;
                        this.getModel().setValue(OPERATORGROUP, operator.get(OPERATORGRP), rowIndex);
                    } else {
                        this.getModel().setValue(OPERATORGROUP, null, rowIndex);
                    }
                    break;
            }
        }
    }

    /**
     * 获取预测计划方案——>通过计划开始日期——>数据列数——>生成日期列名集合
     */
    private void resetDataColumnJsonValue() {
        DynamicObject forecastPlanScheme = (DynamicObject) this.getModel().getValue(FORECASTPLANSCHEME);
        Date planStartDate = (Date) this.getModel().getValue(PLANSTARTDATE);
        // Both values are needed to build the names; if either is missing, nothing is written and
        // the current columns stay.
        if (forecastPlanScheme == null || planStartDate == null) {
            return;
        }
        String dateColumnJson = null;
        List<String> dateColumnList;
        if (planStartDate != null) {
            // ForecastPlanSchemeHelper builds the name list from the scheme id and start date; a
            // null list leaves the JSON null.
            dateColumnList = ForecastPlanSchemeHelper.getDateColumnList((Long) forecastPlanScheme.getPkValue(), planStartDate);
            if (dateColumnList != null) {
                dateColumnJson = SerializationUtils.toJsonString(dateColumnList);
            }
        }
        // 设置新的数据日期列json值
        setDateColumnJsonValue(dateColumnJson);
    }

    /**
     * 对话框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The callback id is the field key that propertyChanged gave to ConfirmCallBackListener.
        switch (callBackId) {
            case FORECASTPLANSCHEME:
                // Yes rebuilds the columns from the value already in the model; any other result
                // puts the cached old value back.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 获取预测计划方案——>通过计划开始日期——>数据列数——>生成日期列名集合
                    resetDataColumnJsonValue();
                } else {
                    // 拿到预测计划方案的原值
                    String oldSchemeId = this.getPageCache().get(CACHE_KEY_SCHEMEID);
                    if (StringUtils.isNotBlank(oldSchemeId)) {
                        // 需要赋值回去
                        this.getModel().beginInit();
                        // The cached string is parsed back to the scheme's primary key, which is
                        // set as the field value.
                        this.getModel().setValue(FORECASTPLANSCHEME, Long.parseLong(oldSchemeId));
                        this.getModel().endInit();
                        this.getView().updateView(FORECASTPLANSCHEME);
                    }
                }
                break;
            case PLANSTARTDATE:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 获取预测计划方案——>通过计划开始日期——>数据列数——>生成日期列名集合
                    resetDataColumnJsonValue();
                } else {
                    // 拿到计划开始日期的原值
                    String oldPlanStartDateString = this.getPageCache().get(CACHE_KEY_PLANSTARTDATE);
                    if (StringUtils.isNotBlank(oldPlanStartDateString)) {
                        try {
                            // 需要赋值回去
                            this.getModel().beginInit();
                            // The cached day string parses back to the start of that day.
                            this.getModel().setValue(PLANSTARTDATE, sdf.parse(oldPlanStartDateString));
                            this.getModel().endInit();
                            this.getView().updateView(PLANSTARTDATE);
                        } catch (ParseException e) {
                            // If parsing fails, the error is only logged and the new date stays.
                            log.error(Arrays.toString(e.getStackTrace()));
                        }
                    }
                }
                break;
        }
    }

    /**
     * F7 前置过滤
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case OPERATOR:
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                // Operators are chosen per organization, so selection is cancelled with a tip
                // until org is set.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。", "ForecastPlanTplPlugin_0", SCMC_PM_FORECAST));
                    e.setCancel(true);
                    return;
                }
                Long orgId = (Long) org.getPkValue();
                // 未删除
                QFilter invalidFilter = new QFilter(INVALID, QCP.equals, false);
                // 根据组织过滤有效的操作人
                QFilter operatorGroupFilter = new QFilter(OPERATORGRPID, QCP.in, OperatorGroupHelper.getOperatorGroupByOrg(orgId));
                showParameter.getListFilterParameter().getQFilters().add(invalidFilter.and(operatorGroupFilter));
                break;
            case UNIT:
                // The unit list depends on the material in the grid's current row.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                DynamicObject material = (DynamicObject) this.getModel().getValue(MATERIAL, entryCurrentRowIndex);
                if (material == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料编码。", "ForecastPlanTplPlugin_2", SCMC_PM_FORECAST));
                    e.setCancel(true);
                    return;
                }
                DynamicObject baseUnit = material.getDynamicObject(BASEUNIT);
                // A material without a base unit passes 0 as the source unit id.
                long srcmuId = (baseUnit == null) ? 0 : ((Long) baseUnit.getPkValue()).longValue();
                // 拿到所有跟物料相关的计量单位
                Long materialId = (Long) material.getPkValue();
                // The selectable units are limited to the ids MaterialHelper returns for this
                // material and its base unit.
                List<Long> unitIds = MaterialHelper.getAllMUList(materialId, srcmuId, true);
                QFilter qFilter = new QFilter("id", QCP.in, unitIds);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
        }
    }

    /**
     * 保存、提交前把日期列数量写入json；新增分录前校验预测计划方案和计划开始日期
     *
     * @param e
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // The date columns are not saved themselves, so their values are packed into
        // dateqtyjson_tag before save or submit runs.
        if (SAVE.equals(key) || SUBMIT.equals(key)) {
            // 批量把日期列数量字段写入动态列数量json
            batchDealDateQty();
        } else if (ENTRY_NEWENTRY.equals(key)) {
            DynamicObject forecastPlanScheme = (DynamicObject) this.getModel().getValue(FORECASTPLANSCHEME);
            Date planStartDate = (Date) this.getModel().getValue(PLANSTARTDATE);
            // Without a scheme and start date there are no date columns for a new row, so adding
            // one is cancelled with a tip.
            if (forecastPlanScheme == null || planStartDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写预测计划方案和计划开始日期，再进行操作。", "ForecastPlanTplPlugin_5", SCMC_PM_FORECAST));
                e.setCancel(true);
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * 操作后更新表体
     *
     * @param e AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The grid is refreshed after these operations so the dynamic columns show the model's
        // current values.
        if (SAVE.equals(operateKey) || SUBMIT.equals(operateKey) || ENTRY_NEWENTRY.equals(operateKey)) {
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * 行增加后
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if (!ENTRYENTITY.equals(name)) {
            return;
        }
        // The default operator depends on the org, so rows added before an org is set get no
        // operator.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null) {
            return;
        }
        DynamicObject operator = null;
        Long orgId = (Long) org.getPkValue();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Looks up the default operator for the org and the current user; only the map's operator
        // entry is used, and the group is read from that operator.
        Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(orgId, currentUserId);
        if (!operatorAndGroup.isEmpty()) {
            operator = operatorAndGroup.get("operator");
        }
        if (operator != null) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Several rows can be added at once, and each gets the same operator and group.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.getModel().setValue(OPERATOR, operator.getPkValue(), rowIndex);
                this.getModel().setValue(OPERATORGROUP, operator.get(OPERATORGRP), rowIndex);
            }
        }
    }

    /**
     * 批量把日期列数量字段写入动态列数量json
     */
    private void batchDealDateQty() {
        IDataModel model = this.getModel();
        List<String> dateColumnList = getDateColumnListForCacheModel();
        if (dateColumnList == null || dateColumnList.isEmpty()) {
            // 没有动态列，直接返回
            return;
        }
        DynamicObjectCollection billEntrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject row : billEntrys) {
            // A LinkedHashMap keeps the JSON in column order; for example, columns A and B holding
            // 5 and 3 give {"A":5,"B":3}.
            Map<String, BigDecimal> dateQtyMap = new LinkedHashMap<>(dateColumnList.size());
            for (String dateColumn : dateColumnList) {
                BigDecimal qty = row.getBigDecimal(dateColumn);
                dateQtyMap.put(dateColumn, qty);
            }
            String dateQtyJson = SerializationUtils.toJsonString(dateQtyMap);
            // The JSON is set directly on each row, so every row in the collection is rewritten,
            // including rows the user did not touch.
            row.set(DATEQTYJSON_TAG, dateQtyJson);
        }
    }

    /**
     * 发布动态构造的属性列到页面单据体上
     * @param dateColumnList
     * @param formId
     */
    private void createGridColumns(List<String> dateColumnList, String formId) {
        if (dateColumnList == null || dateColumnList.isEmpty()) {
            return;
        }
        // The client receives the full entry control, with the original fields plus the date
        // columns.
        EntryAp entryAp = createAllEntryAp(dateColumnList, formId);
        if (entryAp == null) {
            return;
        }
        Map<String, Object> control = entryAp.createControl();
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The client grid is asked to rebuild its columns from this control description, so an
        // open page shows the new columns without reloading.
        clientViewProxy.preInvokeControlMethod(ENTRYENTITY, "createGridColumns", new Object[]{control});
    }

    /** 在原单据体控件的全部字段后追加日期数量列 */
    private EntryAp createAllEntryAp(List<String> dateColumnList, String formId) {
        EntryAp entryAp = getEntryAp(formId);
        if (entryAp == null) {
            return null;
        }
        // The date columns are appended after the fields already in the entry, so the result
        // describes the whole grid.
        List<ControlAp<?>> items = entryAp.getItems();
        // 准备好创建数量字段的必备数据
        String idByNumber = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        // The entity metadata read here is bound to each new qty field.
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
        for (String dateColumn : dateColumnList) {
            // A fresh read of the entry control gives each column its own copy of the qty field.
            EntryFieldAp entryFieldAp = createQty(dateColumn, getEntryAp(formId).getItems(), entityMeta);
            items.add(entryFieldAp);
        }
        return entryAp;
    }

    /**
     * 创建entryentity,并把动态构造的属性列显示到页面上
     *
     * @param dateColumnList
     * @param formId
     * @return
     */
    private EntryAp createDynamicEntryAp(List<String> dateColumnList, String formId) {
        EntryAp entryAp = getEntryAp(formId);
        if (entryAp == null) {
            return null;
        }
        List<ControlAp<?>> items = entryAp.getItems();
        // Removing all items leaves an entry control that holds only the date columns, so the
        // runtime controls built from it can be added to a grid that already has its fields.
        entryAp.getItems().removeAll(items);
        entryAp.setKey(ENTRYENTITY);
        List<ControlAp<?>> columnItems = entryAp.getItems();
        // 准备好创建数量字段的必备数据
        String idByNumber = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
        for (String dateColumn : dateColumnList) {
            // items was emptied above, so the qty field is looked up in a fresh read of the entry
            // control, which also gives each column its own copy of it.
            EntryFieldAp entryFieldAp = createQty(dateColumn, getEntryAp(formId).getItems(), entityMeta);
            columnItems.add(entryFieldAp);
        }
        return entryAp;
    }

    /**
     * 创建动态属性列字段
     *
     * @param fieldName
     * @return
     */
    private EntryFieldAp createQty(String fieldName, List<ControlAp<?>> items, EntityMetadata entityMeta) {
        // The qty control found here provides the column's field, so the items must not be shared
        // between columns. Its id, key and name are set to the column name. A new QtyField is used
        // when there is no qty control.
        EntryFieldAp qtyFieldAp = null;
        for (ControlAp<?> item : items) {
            String key = item.getKey();
            if (QTY.equals(key)) {
                qtyFieldAp = (EntryFieldAp) item;
                break;
            }
        }
        // The id, key and name all take the column name, the same name registered as a property in
        // getEntityType, so control and data line up.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(fieldName);
        entryFieldAp.setKey(fieldName);
        entryFieldAp.setLock(SUBMIT);
        entryFieldAp.setName(new LocaleString(fieldName));
        // 设置数量
        QtyField field = new QtyField();
        if (qtyFieldAp != null) {
            // The field object of the qty control just read is reused and renamed, so it keeps
            // qty's field settings.
            field = (QtyField) qtyFieldAp.getField();
        }
        field.setId(fieldName);
        field.setKey(fieldName);
        field.setEntityMetadata(entityMeta);
        field.setName(new LocaleString(fieldName));
        entryFieldAp.setField(field);
        return entryFieldAp;
    }

    /**
     * 根据单据id获取entryentity的EntryAp
     *
     * @param formId
     * @return
     */
    private EntryAp getEntryAp(String formId) {
        EntryAp entryAp = null;
        // Returns null when the metadata yields no items or no control keyed entryentity; callers
        // then skip adding columns.
        List<ControlAp<?>> controlApByEntityId = getControlApByEntityId(formId);
        if (controlApByEntityId == null) {
            return null;
        }
        for (ControlAp<?> control : controlApByEntityId) {
            String key = control.getKey();
            if (ENTRYENTITY.equals(key)) {
                entryAp = (EntryAp) control;
                break;
            }
        }
        return entryAp;
    }

    /**
     * 通过单据num获取表单实体全部控件ap
     *
     * @param formId
     * @return
     */
    private List<ControlAp<?>> getControlApByEntityId(String formId) {
        // 准备好创建单据体的必备数据
        String idByNumber = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        // The form and entity metas are read by the same id, and the entity metadata is bound to
        // the form before its items are returned.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
        formMeta.bindEntityMetadata(entitymeta);
        return formMeta.getItems();
    }

    /**
     * 获取表单id
     *
     * @return
     */
    private String getFormId() {
        // The view's entity id serves as the form number for all metadata lookups in this class.
        return this.getView().getEntityId();
    }

    /**
     * 中途取用IDataModel,从cache缓存中获取日期列
     */
    private List<String> getDateColumnListForCacheModel() {
        List<String> dateColumnList = new ArrayList<>(16);
        String dateColumnCache = this.getPageCache().get(CACHE_KEY_DATECOLUMN_LIST);
        // The lookup order is the page cache, then the model's header JSON, then a list computed
        // from the scheme and start date; only the computed list is cached here.
        if (StringUtils.isNotBlank(dateColumnCache)) {
            dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnCache, String.class);
        } else {
            // 查询头上的数据日期列json字段
            IDataModel model = this.getModel();
            if (model == null) {
                // Before a model exists, an empty list is returned.
                return dateColumnList;
            }
            String dateColumnJson = (String) model.getValue(DATECOLUMNJSON_TAG);
            if (StringUtils.isNotBlank(dateColumnJson)) {
                dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
            } else {
                // 取得预测计划方案和计划开始日期
                DynamicObject scheme = (DynamicObject) model.getValue(FORECASTPLANSCHEME);
                Date date = (Date) model.getValue(PLANSTARTDATE);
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
     * cache不存在取用IDataModel，去数据库取
     *
     * @return
     */
    private List<String> getDateColumnListForCacheDB() {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        List<String> dateColumnList = new ArrayList<>(16);
        String dateColumnCache = this.getPageCache().get(CACHE_KEY_DATECOLUMN_LIST);
        // The page cache is tried first; otherwise a saved bill's header JSON is read from the
        // database and cached. A new bill, which has no pkId, gets an empty list.
        if (StringUtils.isNotBlank(dateColumnCache)) {
            dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnCache, String.class);
        } else {
            Object pkId = billShowParameter.getPkId();
            if (pkId != null) {
                String formId = billShowParameter.getFormId();
                // 查询数据库头上的数据日期列json字段(只拿需要的字段, datecolumnjson_tag)
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(pkId, formId, DATECOLUMNJSON_TAG);
                if (dyn != null) {
                    String dateColumnJson = dyn.getString(DATECOLUMNJSON_TAG);
                    if (StringUtils.isNotBlank(dateColumnJson)) {
                        dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
                        this.getPageCache().put(CACHE_KEY_DATECOLUMN_LIST, dateColumnJson);
                    }
                }
            }
        }
        return dateColumnList;
    }

    /**
     * 设置表头日期列json值
     *
     * @param dateColumnJson 日期列json
     */
    private void setDateColumnJsonValue(String dateColumnJson) {
        // Clearing the dirty flag means that a rebuilt column list alone does not count as an
        // unsaved change.
        this.getModel().setValue(DATECOLUMNJSON_TAG, dateColumnJson);
        this.getModel().setDataChanged(false);
    }

    /**
     * 定位到行并设置日期数量json值
     *
     * @param dateQtyJson 日期数量json
     * @param index       行索引
     */
    private void setDateQtyJsonValue(String dateQtyJson, int index) {
        // Sets one row's quantity JSON by row index and then clears the dirty flag in the same
        // way.
        this.getModel().setValue(DATEQTYJSON_TAG, dateQtyJson, index);
        this.getModel().setDataChanged(false);
    }
}
