/*
 * Drives a supply and demand adjustment screen: it picks a plan calculation number, embeds a child
 * entry form that shows the planned, confirmed, adjusted and GAP rows, and acts on those rows.
 * Query filters are built from this form's model and handed to the child form as custom
 * parameters. The child form's page id is kept in the page cache, and every later action reaches
 * the child grid through getEntryView. Saving takes the selected rows, groups them, writes the
 * adjusted quantities and recalculated cumulative GAP rows to the day and week tables in one
 * transaction, and then queries again. Export streams the grid to an xlsx file for download, and
 * import opens a modal panel whose close callback reloads the data.
 */
package kd.scmc.pm.forecast.formplugin.supplydemand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.forecast.business.helper.DateHelper;
import kd.scmc.pm.forecast.business.helper.ExcelImportMessageHelper;
import kd.scmc.pm.forecast.business.helper.ExecuteSql;
import kd.scmc.pm.forecast.business.helper.ReportGAPHelper;
import kd.scmc.pm.forecast.business.helper.SupplyDemandHelper;
import kd.scmc.pm.forecast.business.helper.excel.ExcelUtils;
import kd.scmc.pm.forecast.business.pojo.GAPReportEntity;
import kd.scmc.pm.forecast.business.pojo.UpdateFieldsDTO;
import kd.scmc.pm.forecast.common.consts.SupplyDemandAdjustConsts;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 供需调整界面插件
 */
public class SuppDemAdjustPlugin extends AbstractFormPlugin implements ProgresssListener{
    /**
     * 日期格式化
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * convertValue uses this date-and-time pattern for DateTimeProp values and the date-only
     * pattern above for DateProp values; both are instance fields, so each plugin instance has its
     * own formatter.
     */
    private final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 单据体标识
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * The filter getters below log every non-empty filter value through this logger before
     * returning it.
     */
    private static final Log log = LogFactory.getLog(SuppDemAdjustPlugin.class);
    /**
     * Progress events from the progress bar registered in registerListener arrive here and are
     * ignored.
     */
    @Override
    public void onProgress(ProgressEvent evt)
    {

    }
    /**
     * Fills defaults for a new screen: the production and purchasing organisations, then the plan
     * number of the most recently created split result.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model=this.getModel();
        // ReportGAPHelper resolves a default organisation for this form per code; only a missing
        // purchasing organisation is reported to the user, while a missing "04" organisation
        // simply leaves prodorgb empty.
        Long defaultPurOrg = ReportGAPHelper.getDefaultOrg(this.getView().getEntityId(), "02");
        Long defaultCCOrg = ReportGAPHelper.getDefaultOrg(this.getView().getEntityId(), "04");
        if(defaultCCOrg != null){
            model.setValue("prodorgb", defaultCCOrg);
        }
        if (defaultPurOrg!=null){
            model.setValue("purorgb", defaultPurOrg);
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的采购组织。", "SuppDemAdjustPlugin_0", "scmc-pm-forecast", new Object[0]));
        }
        // Uses the same split-status set, A to D, as the plan number lookup list opened in click,
        // so the default can also be picked by hand.
        QFilter[] filters = QFilter.isNotNull("createtime") .and("splitstatus", "in", new String[]{"A", "B", "C", "D"}).toArray();
        // Sorting by createtime descending with a limit of one returns only the newest split
        // result; when none exists the plan number field stays empty.
        try (DataSet rows = ORM.create().queryDataSet(getClass().getName(), "pm_splitresult", "plancalcnum, id", filters,"createtime desc",1)) {
            if (rows.hasNext()) {
                Row row=rows.next();
                model.setValue("plancalcnumberb",row.getString("plancalcnum"));
            }
        }
    }
    /**
     * Wires the toolbar to itemClick and beforeItemClick, the progress bar to onProgress, and the
     * plan number field's button to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
        // The button on this text field does not edit it directly; click opens a list of split
        // results and closedCallBack writes the chosen number back.
        TextEdit textEdit = this.getControl("plancalcnumberb");
        textEdit.addButtonClickListener(this);
    }
    /**
     * Opens the filter panel expanded and embeds an empty child entry form, so that getEntryView
     * has a page to return before any toolbar action runs.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //展开过滤条件界面
        Container container = this.getControl("filter");
        container.setCollapse(false);
        showEntryForm(null);
    }

    /**
     * Embeds pm_supplydemandentry inside the "content" container, with query parameters when
     * given. Each call replaces the embedded page and overwrites the cached page id, so later
     * calls to getEntryView see the newest child page.
     */
    private void showEntryForm(Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pm_supplydemandentry");
        formShowParameter.setHasRight(true);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("content");
        if (Objects.nonNull(params)) {
            formShowParameter.setCustomParams(params);
        }
        this.getView().showForm(formShowParameter);
        // getEntryView reads this key; without it the other handlers could not reach the child
        // grid.
        this.getPageCache().put("entryPageId", formShowParameter.getPageId());
    }

    /**
     * Export is cancelled before itemClick runs when the child grid has no rows, so export never
     * builds an empty workbook.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt)
    {
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case "export":
                if(isEmptyEntryData()){
                    this.getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "SuppDemAdjustPlugin_1", "scmc-pm-forecast", new Object[0]));
                    evt.setCancel(true);
                }
                break;
        }
    }

    /**
     * Reads the row collection of the child form's entry entity, not this form's model.
     */
    private boolean isEmptyEntryData() {
        IFormView entryView = getEntryView();
        return entryView.getModel().getEntryEntity(ENTRYENTITY).isEmpty();
    }

    /**
     * Dispatches toolbar keys; a key matches at most one branch, and unknown keys do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if("import".equals(key)){
            showImportForm();
        }
        if("export".equals(key)){
            export();
        }
        if("query".equals(key)){
            queryData();
        }
        if("cancalselect".equals(key)){
            cancelSelectAll();
        }
        if("selectall".equals(key)){
            selectAll();
        }
        // The save flow reads selected rows from the child grid, rebuilds DTOs from them, writes
        // the changes, and then reloads through queryData.
        if("update".equals(key)){
            IFormView entryView = getEntryView();
            EntryGrid entryGrid = entryView.getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length<=0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要调整的行。", "SuppDemAdjustPlugin_2", "scmc-pm-forecast", new Object[0]));
                return;
            }
            List<GAPReportEntity> collection = getSelectedEntryData(selectRows);
            // getSelectedEntryData returns one DTO per mapped row index, so an empty list here
            // means addNum produced no rows for the selection.
            if(collection.size()<=0){
                this.getView().showTipNotification(ResManager.loadKDString("选择的行未进行数据调整，不进行保存操作。", "SuppDemAdjustPlugin_3", "scmc-pm-forecast", new Object[0]));
                return;
            }
            // Rows that share a group key are kept together, so purUpdateRowsData can match the
            // plan, supplier, adjusted and GAP rows of the same group.
            Map<String, List<GAPReportEntity>> data = collection.stream().collect(Collectors.groupingBy(dto-> dto.fetchGroupKey()));
            // 更新DAY，WEEK表格中的行数据，并重新计算GAP
            purUpdateRowsData(data);
            this.getView().showMessage(ResManager.loadKDString("保存成功。", "SuppDemAdjustPlugin_6", "scmc-pm-forecast", new Object[0]),null, MessageTypes.ImageWithText_m);
            //重新加载界面
            queryData();
        }
    }

    /**
     * Turns grouped DTOs into batched SQL parameter rows for three statements: day quantities,
     * week quantities and buyer status. The adjusted rows are written as they are, and GAP rows
     * are recomputed from the adjusted and planned rows.
     */
    private void purUpdateRowsData(Map<String, List<GAPReportEntity>> data) {
        List<Object[]> values_day=new ArrayList<>();
        List<Object[]> values_week=new ArrayList<>();
        List<Object[]> values_status=new ArrayList<>();
        // Declared fields of UpdateFieldsDTO give the column order; the first 28 fields are
        // treated as day columns and the remaining fields as week columns.
        Field[] dtoFields = UpdateFieldsDTO.class.getDeclaredFields();
        DBRoute dbRoute = DBRoute.of("scm");
        String invokeExeSql_day = SupplyDemandHelper.invokeExeSql_day();
        String invokeExeSql_week = SupplyDemandHelper.invokeExeSql_week();
        String invokeExeSql_status = SupplyDemandHelper.invokeBuyerStatusSql();
        // All batches, both the periodic ones and the final ones, run inside this transaction, so
        // a failure in any group rolls back every write made by this call.
        try (TXHandle handle = TX.required("import")) {
            try{
                for(Map.Entry<String, List<GAPReportEntity>> entry:data.entrySet()){
                    List<GAPReportEntity> value = entry.getValue();
                    // 根据明细实体的子类型，来关联计算所有对象
                    // A 采购方计划
                    // B 供应商确认计划
                    // C 采购方调整计划
                    // D GAP
                    GAPReportEntity purpfline=null;
                    GAPReportEntity supplyline=null;
                    GAPReportEntity adjustline=null;
                    GAPReportEntity gapline=null;
                    for(GAPReportEntity dto:value){
                        // Every selected row, whatever its subtype, produces one status parameter
                        // row holding its entry id.
                        values_status.add(new Object[]{dto.getEntryid()});
                        String subtype = dto.getSubtype();
                        // If a group holds the same subtype more than once, the later row replaces
                        // the earlier one in these variables; for subtype C, each row still adds
                        // its own day and week update.
                        if("A".equals(subtype)){
                            purpfline=dto;
                        }
                        if("B".equals(subtype)){
                            supplyline=dto;
                        }
                        if("C".equals(subtype)){
                            adjustline=dto;
                            //单据体ID
                            Long entryId = adjustline.getEntryid();
                            Object[] entity_day=new Object[29];
                            Object[] entity_week=new Object[76];
                            // Field i maps to day slot i for i below 28 and to week slot i minus
                            // 28 otherwise, so field 30 fills week slot 2.
                            for(int i=0;i<dtoFields.length;i++){
                                String fieldName = dtoFields[i].getName();
                                Object adjustValue = SupplyDemandHelper.getValue(adjustline, fieldName);
                                if(i<28){
                                    entity_day[i]=adjustValue;
                                }else{
                                    entity_week[i-28]=adjustValue;
                                }
                            }
                            // The entry id always takes the last parameter slot, after the
                            // quantity values: slot 28 of the day row and slot 75 of the week row.
                            entity_day[28]=entryId;
                            values_day.add(entity_day);
                            entity_week[75]=entryId;
                            values_week.add(entity_week);
                        }
                        if("D".equals(subtype)){
                            gapline=dto;
                        }
                    }
                    // A GAP row is rebuilt only when the group holds all four subtypes; the
                    // supplier row is required here even though calcGap does not read it.
                    if(gapline!=null&&adjustline!=null&&supplyline!=null&&purpfline!=null){
                        calcGap(gapline,adjustline,purpfline,values_day,values_week,dtoFields);
                    }
                    // A batch is flushed when its size is an exact multiple of BATCH_NUM at the
                    // end of a group, and is then cleared.
                    if(values_day.size()>0&&values_day.size()%SupplyDemandAdjustConsts.BATCH_NUM.intValue()==0){
                        ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql_day, values_day);
                        values_day.clear();
                    }
                    if(values_week.size()>0&&values_week.size()%SupplyDemandAdjustConsts.BATCH_NUM.intValue()==0){
                        ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql_week, values_week);
                        values_week.clear();
                    }
                    if(values_status.size()>0&&values_status.size()%SupplyDemandAdjustConsts.BATCH_NUM.intValue()==0){
                        ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql_status, values_status);
                        values_status.clear();
                    }
                }
                // Rows left after the loop, below a batch boundary, are written here; skipping
                // this step would drop the tail of every save.
                if (values_day.size() != 0) {
                    DB.executeBatch(dbRoute, invokeExeSql_day, values_day);
                }
                if (values_week.size() != 0) {
                    DB.executeBatch(dbRoute, invokeExeSql_week, values_week);
                }
                if (values_status.size() != 0) {
                    DB.executeBatch(dbRoute, invokeExeSql_status, values_status);
                }
            }catch (Throwable ex){
                // Any error, including a runtime one, marks the transaction for rollback before it
                // is rethrown as a KDBizException that carries the original message.
                handle.markRollback();
                throw new KDBizException(new ErrorCode("", ex.getMessage()), new Object[]{ex});
            }
        }
    }

    /**
     * Builds one day row and one week row of running GAP totals for the GAP line's entry id. Each
     * column adds adjusted minus planned to the previous total, and a missing value counts as
     * zero.
     */
    private void calcGap(GAPReportEntity gapLine, GAPReportEntity adjustLine,
                         GAPReportEntity pfLine,List<Object[]> values_day,
                         List<Object[]> values_week,
                         Field[] dtoFields) {
        BigDecimal gap= BigDecimal.ZERO;
        //单据体ID
        Long entryId = gapLine.getEntryid();
        Object[] entity_day=new Object[29];
        Object[] entity_week=new Object[76];
        // Example: with adjusted 10 and planned 8 on day 1, the total is 2; with adjusted 5 and
        // planned 7 on day 2, the total becomes 2 - 2 = 0, and 0 is stored for day 2.
        for(int i=0;i<28;i++){
            Field field = dtoFields[i];
            String fieldName = field.getName();
            Object purPf = SupplyDemandHelper.getValue(pfLine, fieldName);
            BigDecimal pfQty=purPf==null?BigDecimal.ZERO:new BigDecimal(purPf.toString());
            Object purAdjust = SupplyDemandHelper.getValue(adjustLine, fieldName);
            BigDecimal adjustQty=purAdjust==null?BigDecimal.ZERO:new BigDecimal(purAdjust.toString());
            gap=adjustQty.subtract(pfQty).add(gap);
            entity_day[i]=gap;
        }
        entity_day[28]=entryId;
        values_day.add(entity_day);
        // The running total is not reset here, so the first week column starts from the total of
        // the last day column; fields 28 to 102 fill week slots 0 to 74.
        for(int i=28;i<103;i++){
            Field field = dtoFields[i];
            String fieldName = field.getName();
            Object purPf = SupplyDemandHelper.getValue(pfLine, fieldName);
            BigDecimal pfQty=purPf==null?BigDecimal.ZERO:new BigDecimal(purPf.toString());
            Object purAdjust = SupplyDemandHelper.getValue(adjustLine, fieldName);
            BigDecimal adjustQty=purAdjust==null?BigDecimal.ZERO:new BigDecimal(purAdjust.toString());
            gap=adjustQty.subtract(pfQty).add(gap);
            entity_week[i-28]=gap;
        }
        entity_week[75]=entryId;
        values_week.add(entity_week);
    }

    /**
     * Copies the selected child-grid rows into GAPReportEntity DTOs by matching each declared DTO
     * field name to a row property.
     */
    private List<GAPReportEntity> getSelectedEntryData(int[] selectRows) {
        List<GAPReportEntity> dtoList=new LinkedList<>();
        GAPReportEntity instance = new GAPReportEntity();
        Class<?> cls = instance.getClass();
        Field[] fields = cls.getDeclaredFields();
        IFormView entryView = getEntryView();
        DynamicObjectCollection dc = entryView.getModel().getEntryEntity(ENTRYENTITY);
        // When addNum returns entries, its values replace the raw grid selection as the row
        // indexes to read; when it returns none, the original selection is used.
        Map<Integer, Integer> addIndex = ExcelUtils.addNum(selectRows);
        if(addIndex.size()>0){
            int[] new_selectRows = new int[addIndex.size()];
            int i=0;
            for(Map.Entry<Integer,Integer> entry:addIndex.entrySet()){
                new_selectRows[i++]=entry.getValue();
            }
            selectRows=new_selectRows;
        }
        for(int selectRow:selectRows){
            DynamicObject row = dc.get(selectRow);
            GAPReportEntity dto=new GAPReportEntity();
            // Only base data, BigDecimal, String and Long values are copied, base data as its
            // primary key; null and values of any other type leave the DTO field untouched.
            for(Field field:fields){
                String fieldName = field.getName();
                Object fieldValue = row.get(fieldName);
                if(fieldValue instanceof DynamicObject){
                    Object pkValue = ((DynamicObject) fieldValue).getPkValue();
                    SupplyDemandHelper.setValue(dto, field, pkValue);
                }
                if(fieldValue instanceof BigDecimal){
                    SupplyDemandHelper.setValue(dto, field, fieldValue);
                }
                if(fieldValue instanceof String){
                    SupplyDemandHelper.setValue(dto, field, fieldValue);
                }
                if(fieldValue instanceof Long){
                    SupplyDemandHelper.setValue(dto, field, fieldValue);
                }
            }
            dtoList.add(dto);
        }
        return dtoList;
    }

    /**
     * 功能描述：取消select all操作
     */
    private void cancelSelectAll(){
        IFormView entryView = getEntryView();
        EntryGrid entryGrid = entryView.getControl(ENTRYENTITY);
        // Passing -1 clears the selection. sendFormAction pushes the child view's pending changes
        // to the client, because the grid belongs to another view.
        entryGrid.selectRows(-1);
        getView().sendFormAction(entryView);
    }

    /**
     * 功能描述：选中所有行
     */
    private void selectAll(){
        IFormView entryView = getEntryView();
        int entryRowCount = entryView.getModel().getEntryRowCount(ENTRYENTITY);
        // Selects every row index from 0 to the row count minus 1; with no rows the array is
        // empty.
        int[] selectRows = IntStream.range(0, entryRowCount).toArray();
        EntryGrid entryGrid = entryView.getControl(ENTRYENTITY);
        entryGrid.selectRows(selectRows,0);
        getView().sendFormAction(entryView);
    }
    /**
     * 功能描述：查询
     */
    private void queryData(){
        // 获得界面过滤条件
        QFilter[] filters = getQFilter();
        // Builds the query parameters for the child form from this form's filter fields, then
        // re-embeds the child form with them.
        IDataModel model=this.getModel();
        String planCalcNum =(String)model.getValue("plancalcnumberb");
        // 转换方案编号为计划起始日期
        String startDate = SupplyDemandHelper.getStartDate(planCalcNum);
        // The start date derived from the plan number decides the list of dynamic date columns,
        // which is passed to the child form as JSON under "detail_no".
        List<String> detail_no = SupplyDemandHelper.invokeDynamicDate(startDate);
        String strJson = SerializationUtils.toJsonString(detail_no);
        // When the column list serialises to nothing, the child form is shown without parameters,
        // that is, without any filters.
        if(strJson==null||"".equals(strJson)){
            showEntryForm(null);
        }else{
            Map<String, Object> params = new HashMap<>();
            // QFilter objects travel as serialised strings because custom parameters carry plain
            // values.
            List<String> filterStrList = new ArrayList<>(filters.length);
            for (QFilter filter : filters) {
                filterStrList.add(filter.toSerializedString());
            }
            params.put("param_filter", filterStrList);
            params.put("param_filter_issuppcolla",getQFilterIsSuppColla());
            params.put("param_filter_materialId",getQFilterMaterialId());
            params.put("param_filter_materialNumber",getQFilterMaterialNumber());
            params.put("param_filter_buyerstatus",getQFilterBuyerStatus());
            params.put("param_filter_supplierstatus",getQFilterSupplierStatus());
            params.put("param_filter_existsgap",getQFilterExistsGap());
            // The boolean GAP flag and the id and number filters are passed as they are, and they
            // may be null.
            params.put("detail_no", strJson);
            showEntryForm(params);
        }
    }

    /**
     * 获取界面过滤条件 物料ID
     */
    private String getQFilterMaterialId() {
        // Returns the selected material's id as a string, or null when no material is chosen.
        IDataModel model=this.getModel();
        DynamicObject materialb=(DynamicObject) model.getValue("materialb");
        if(materialb!=null){
            log.info("过滤条件 物料ID ->"+materialb);
            return materialb.get("id")+"";
        }
        return null;
    }
    /**
     * Returns the material master's number rather than the id, for filters that match on the
     * number.
     */
    private String getQFilterMaterialNumber() {
        IDataModel model=this.getModel();
        DynamicObject materialb=(DynamicObject) model.getValue("materialb");
        if(materialb!=null){
            log.info("过滤条件 物料编码 ->"+materialb);
            return materialb.getString("masterid.number");
        }
        return null;
    }
    /**
     * 功能描述：获取界面过滤条件 采购员调整状态
     * @return 在获取界面过滤条件 这里没有再处理‘全部’按钮下的条件过滤
     */
    private List<String> getQFilterBuyerStatus() {
        // The combo value is a comma-separated string. "A,B" gives ["A","B"], and ",A" gives ["A"]
        // because the empty part is dropped, while three or more parts, such as "A,B,C", return
        // null, so the status is not filtered.
        IDataModel model=this.getModel();
        String buyerstatus=(String) model.getValue("buyerstatus");
        if (buyerstatus!=null){
            log.info("过滤条件 采购员调整状态 ->"+buyerstatus);
            String[] strings = buyerstatus.split(",");
            if(strings.length<3){
                return Arrays.stream(strings).filter(str -> !str.isEmpty()).collect(Collectors.toList());
            }
        }
        return null;
    }
    /**
     * 功能描述：获取界面过滤条件 供应商回复状态
     * @return 在获取界面过滤条件 这里没有再处理‘全部’按钮下的条件过滤
     */
    private List<String> getQFilterSupplierStatus() {
        // Same splitting rule as the buyer status: fewer than three parts become a list of the
        // non-empty values, otherwise null.
        IDataModel model=this.getModel();
        String supplierstatus=(String) model.getValue("supplierstatus");
        if(supplierstatus!=null){
            log.info("过滤条件 供应商回复状态 ->"+supplierstatus);
            String[] strings = supplierstatus.split(",");
            if(strings.length<3){
                return Arrays.stream(strings).filter(str -> !str.isEmpty()).collect(Collectors.toList());
            }
        }
        return null;
    }
    /**
     * 功能描述：获取界面过滤条件 是否开启协同
     * @return 在获取界面过滤条件 这里没有再处理‘全部’按钮下的条件过滤
     */
    private List<String> getQFilterIsSuppColla() {
        // Same splitting rule as the other status filters, applied to the collaboration switch.
        IDataModel model=this.getModel();
        String issuppcolla=(String) model.getValue("issuppcolla");
        if (issuppcolla!=null){
            log.info("过滤条件 是否开启协同 ->"+issuppcolla);
            String[] strings = issuppcolla.split(",");
            if(strings.length<3){
                return Arrays.stream(strings).filter(str -> !str.isEmpty()).collect(Collectors.toList());
            }
        }
        return null;
    }
    /**
     * 功能描述：获取界面过滤条件 是否有GAP
     */
    private boolean getQFilterExistsGap() {
        IDataModel model=this.getModel();
        // The model value is unboxed straight to a primitive boolean.
        boolean exists_gap=(Boolean)model.getValue("exists_gap");
        log.info("过滤条件 是否有GAP ->"+exists_gap);
        return exists_gap;
    }

    /**
     * 功能描述：获取界面过滤条件
     */
    private QFilter[] getQFilter() {
        // Only the plan number becomes a QFilter; the other filter fields reach the child form
        // through the separate getters. Calling this also collapses the filter panel.
        List<QFilter> filters = new ArrayList<>();
        Container container = this.getControl("filter");
        IDataModel model=this.getModel();
        String planCalcNum = (String)model.getValue("plancalcnumberb");
        if (StringUtils.isNotBlank(planCalcNum)) {
            filters.add(new QFilter("plancalcnum", "=", planCalcNum));
        }
        log.info("过滤条件：" + SerializationUtils.toJsonString(filters.toArray(new QFilter[0])));
        //收起过滤条件界面
        container.setCollapse(true);
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The import panel opens as a modal window with ExcelImportPlugin attached, and its close is
     * handled in closedCallBack under the "import" action id.
     */
    private void showImportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setHasRight(true);
        formShowParameter.setFormId("pm_importpannel");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "import" is what closedCallBack matches to show the import message and
        // reload.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "import"));
        formShowParameter.addCustPlugin(ExcelImportPlugin.class.getName());
        this.getView().showForm(formShowParameter);
    }
    /**
     * Fires for the plan number button registered in registerListener; other controls' clicks only
     * reach the superclass.
     */
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control control=(Control)evt.getSource();
        if (StringUtils.equals("plancalcnumberb", control.getKey())){
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pm_splitresult", false);
            //动态过滤查询界面
            List<QFilter> filters = listShowParameter.getListFilterParameter()
                    .getQFilters();
            // Restricts the list to split statuses A to D, matching the default chosen in
            // afterCreateNewData.
            filters.add(new QFilter("splitstatus", "in", new String[]{"A", "B", "C", "D"}));
            CloseCallBack closeCallBack = new CloseCallBack(this, "plancalcnum");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }
    /**
     * Handles two returns: a successful import, which reloads the grid, and a split result picked
     * from the list, whose plan number is written into the field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event)
    {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        IDataModel model=this.getModel();
        if (StringUtils.equals("import", actionId) && returnData instanceof String){
            // The import panel returns the string "true" on success; the shared message is shown
            // and then cleared so that the next import starts empty.
            if (Boolean.parseBoolean((String) returnData)){
                String message = ExcelImportMessageHelper.getMessage();
                this.getView().showSuccessNotification(message,30000000);
                ExcelImportMessageHelper.clear();
                queryData();
            }
        }else if (StringUtils.equals("plancalcnum", actionId) && returnData instanceof ListSelectedRowCollection){
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
            // Only the first selected list row is used; its id is read back to fetch the plan
            // number.
            Object primaryKeyValue = listSelectedRows.get(0).getPrimaryKeyValue();
            QFilter[] filters = new QFilter("id", "=", primaryKeyValue).toArray();
            try (DataSet rows = ORM.create().queryDataSet(getClass().getName(), "pm_splitresult", "plancalcnum, id", filters, null, 1)) {
                if (rows.hasNext()) {
                    Row row=rows.next();
                    model.setValue("plancalcnumberb",row.getString("plancalcnum"));
                }
            }
        }
    }

    /**
     * Writes the grid to a streaming workbook. The header row comes from the grid columns, there
     * is one row per exported entry, and the finished bytes are stored in the temp file cache and
     * downloaded. Progress is reported while the workbook is built, and the loading indicator is
     * hidden on every exit.
     */
    private void export() {
        this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在导出...", "SuppDemAdjustPlugin_8", "scmc-pm-forecast", new Object[0])), 0);
        // The workbook's temp files are disposed of before it is closed, which leaves them on disk.
        try (SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(); Closeable tempFiles = sxssfWorkbook::dispose;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            IFormView entryView = getEntryView();
            EntryGrid entryGrid = entryView.getControl(ENTRYENTITY);
            // The grid controls fix both the column order and which properties are exported.
            List<Control> keys = entryGrid.getItems();
            // 获取分录数据
            DynamicObjectCollection entryEntityAll = entryView.getModel().getEntryEntity(ENTRYENTITY);
            //取出选中行
            int []selectRows = entryGrid.getSelectRows();
            //加1
            Map<Integer,Integer> addIndex = ExcelUtils.addNum(selectRows);
            // Only rows mapped by addNum are exported; when the selection maps to nothing, every
            // row is exported.
            DynamicObjectCollection entryEntity=new DynamicObjectCollection();
            for (Map.Entry<Integer, Integer> entry : addIndex.entrySet()) {
                Integer index=entry.getValue();
                entryEntity.add(entryEntityAll.get(index));
            }
            if (entryEntity.size()==0){
                entryEntity=entryEntityAll;
            }
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            SXSSFSheet sheet = sxssfWorkbook.createSheet(ResManager.loadKDString("供需调整", "SuppDemAdjustPlugin_9", "scmc-pm-forecast", new Object[0]));
            SXSSFRow headRow = sheet.createRow(0);
            CellStyle titleStyle = sxssfWorkbook.createCellStyle();
            titleStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            titleStyle.setLocked(false);
            // A grid column with no matching entity property is treated as a base data edit
            // control, and its display name is used as the header.
            int keySize = keys.size();
            for (int i = 0; i < keySize; i++) {
                Control control = keys.get(i);
                IDataEntityProperty property = properties.get(control.getKey());
                if (property == null) {
                    BasedataPropEdit basedataPropEdit = (BasedataPropEdit)control;
                    SXSSFCell createCell = headRow.createCell(i, CellType.STRING);
                    createCell.setCellStyle(titleStyle);
                    createCell.setCellValue(basedataPropEdit.getDisplayName().getLocaleValue());
                } else {
                    SXSSFCell createCell = headRow.createCell(i, CellType.STRING);
                    String strName = property.getDisplayName().getLocaleValue();
                    createCell.setCellStyle(titleStyle);
                    createCell.setCellValue(strName);
                    // The material, supplier and buyer ID headers are matched by their localised
                    // display names and get an explanatory cell note through postilWay.
                    if (ResManager.loadKDString("物料ID", "SuppDemAdjustPlugin_10", "scmc-pm-forecast", new Object[0]).equals(strName)) {
                        postilWay(createCell, "A");
                    }
                    if (ResManager.loadKDString("供应商ID", "SuppDemAdjustPlugin_11", "scmc-pm-forecast", new Object[0]).equals(strName)) {
                        postilWay(createCell, "B");
                    }
                    if (ResManager.loadKDString("采购员ID", "SuppDemAdjustPlugin_12", "scmc-pm-forecast", new Object[0]).equals(strName)) {
                        postilWay(createCell, "C");
                    }
                }
            }
            // Numeric cells on the third row of each block of four use this grey, unlocked style.
            CellStyle unlockCellStyle = sxssfWorkbook.createCellStyle();
            unlockCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            unlockCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            unlockCellStyle.setLocked(false);
            CellStyle plainCellStyle = sxssfWorkbook.createCellStyle();
            // All three data styles are unlocked. They differ only in fill and font.
            plainCellStyle.setLocked(false);
            CellStyle cellStyleGAP = sxssfWorkbook.createCellStyle();
            cellStyleGAP.setLocked(false);
            Font font = sxssfWorkbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cellStyleGAP.setFont(font);
            // The row position i counts exported rows, so the modulo styling below follows the
            // position in the exported list, not the grid index.
            int entryEntitySize = entryEntity.size();
            for (int i = 0; i < entryEntitySize; i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                SXSSFRow row = sheet.createRow(i + 1);
                for (int j = 0; j < keySize; j++) {
                    Control control = keys.get(j);
                    String name = control.getKey();
                    IDataEntityProperty property = properties.get(name);
                    // Keys containing "-", "week" or "day" are the quantity columns and are
                    // written as numbers; all other columns are written as text.
                    if (!StringUtils.contains(name, "-") && !StringUtils.contains(name, "week") && !StringUtils.contains(name, "day")) {
                        SXSSFCell cell = row.createCell(j, CellType.STRING);
                        String value;
                        if (property == null) {
                            BasedataPropEdit basedataPropEdit = (BasedataPropEdit)control;
                            String refBasedataProp = basedataPropEdit.getRefBasedataProp();
                            String refDisplayProp = basedataPropEdit.getRefDisplayProp();
                            DynamicObject refObj = dynamicObject.getDynamicObject(refBasedataProp);
                            value = (refObj == null) ? "" : refObj.getString(refDisplayProp);
                        } else {
                            value = convertValue(dynamicObject, property, name);
                        }
                        cell.setCellValue(value);
                        cell.setCellStyle(plainCellStyle);
                    } else {
                        SXSSFCell cell = row.createCell(j, CellType.NUMERIC);
                        BigDecimal qty = dynamicObject.getBigDecimal(name);
                        // ROUND_UP rounds away from zero, so 2.1 is written as 3 and -2.1 as -3.
                        double doubleValue = qty.setScale(0, BigDecimal.ROUND_UP).doubleValue();
                        cell.setCellValue(doubleValue);
                        // Rows are styled in blocks of four. Position 2 gets the grey style,
                        // position 3 turns red when its value is negative, and positions 0 and 1
                        // are plain.
                        if (i % 4 == 2) {
                            cell.setCellStyle(unlockCellStyle);
                        } else if (i % 4 == 3) {
                            if (doubleValue < 0.0D) {
                                cell.setCellStyle(cellStyleGAP);
                            } else {
                                cell.setCellStyle(plainCellStyle);
                            }
                        } else {
                            cell.setCellStyle(plainCellStyle);
                        }
                    }
                }
                // Progress is refreshed every 128 rows, at i = 0, 128, 256 and so on; with 1000
                // rows, i = 256 shows 25 percent.
                if ((i & 0x7F) == 0) {
                    this.getView().showProgressLoading(new LocaleString(String.format("%d/%d", new Object[] { Integer.valueOf(i), Integer.valueOf(entryEntitySize) })), i * 100 / entryEntitySize);
                }
            }
            this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在下载...", "SuppDemAdjustPlugin_13", "scmc-pm-forecast", new Object[0])), 99);
            // Column widths are set before the hidden columns, and the number of columns is taken
            // from the last written row.
            setColWidth(sheet);
            sheet.setColumnHidden(1, true);
            sheet.setColumnHidden(7, true);
            sheet.setColumnHidden(SupplyDemandAdjustConsts.ENTRY_ID_COLUMN, true);
            sheet.setColumnHidden(17, true);
            // The whole workbook is buffered in memory before it is handed to the temp file cache.
            sxssfWorkbook.write(outStream);
            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fileNameTemp = this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            // The file name is the form caption, an underscore, the current date and ".xlsx".
            String fileName =fileNameTemp+"_".concat(DateHelper.getCurrentDate()).concat(".xlsx");
            String tempUrl = cache.saveAsUrl(fileName, inStream, 7200);
            this.getView().download(tempUrl);
            inStream.close();
        } catch (IOException ex) {
            throw new KDBizException(new ErrorCode("", ex.getMessage()), new Object[]{ex});
        } finally {
            // Runs after success and after failure, so the loading indicator started at the top
            // never stays on screen.
            this.getView().hideLoading();
        }
    }


    /**
     * Attaches a note to a header cell; the code selects the text: A for material, B for supplier,
     * C for buyer. Any other code leaves the note empty.
     */
    private void postilWay(SXSSFCell createCell, String value) {
        Sheet sheet = createCell.getSheet();
        createCell.removeCellComment();
        // The note box spans from the cell's corner to five columns right and six rows down.
        ClientAnchor anchor =new XSSFClientAnchor();
        anchor.setDx1(0);
        anchor.setDx2(0);
        anchor.setDy1(0);
        anchor.setDy2(0);
        anchor.setCol1(createCell.getColumnIndex());
        anchor.setRow1(createCell.getRowIndex());
        anchor.setCol2(createCell.getColumnIndex()+5);
        anchor.setRow2(createCell.getRowIndex()+6);
        // Any earlier note on the cell is removed first, so repeated calls leave exactly one note.
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(anchor);
        if ("A".equals(value)) {
            comment.setString(new XSSFRichTextString(ResManager.loadKDString("IT后台物料的唯一标识，请勿修改，以免导入时维度混乱", "SuppDemAdjustPlugin_14", "scmc-pm-forecast", new Object[0])));
        } else if ("B".equals(value)) {
            comment.setString(new XSSFRichTextString(ResManager.loadKDString("IT后台供应商的唯一标识，请勿修改，以免导入时维度混乱", "SuppDemAdjustPlugin_15", "scmc-pm-forecast", new Object[0])));
        } else if ("C".equals(value)) {
            comment.setString(new XSSFRichTextString(ResManager.loadKDString("IT后台采购员的唯一标识，请勿修改，以免导入时维度混乱", "SuppDemAdjustPlugin_16", "scmc-pm-forecast", new Object[0])));
        }
        createCell.setCellComment(comment);
    }

    /**
     * Returns the embedded child view through the page id saved by showEntryForm; it depends on
     * showEntryForm having run earlier in the page's life.
     */
    protected IFormView getEntryView() {
        String entryPageId = getPageCache().get("entryPageId");
        return getView().getView(entryPageId);
    }

    /**
     * Gives every column, up to the cell count of the last row, the same fixed width; POI measures
     * column width in 1/256ths of a character.
     */
    protected void setColWidth(SXSSFSheet sheet) {
        int maxColumn = (sheet.getRow(sheet.getLastRowNum())).getPhysicalNumberOfCells();
        IntStream.range(0, maxColumn).forEach(columnNum -> sheet.setColumnWidth(columnNum, 5111));
    }
    /**
     * Formats one non-quantity cell as text according to the property type; a null base data or
     * date value becomes an empty string.
     */
    protected String convertValue(DynamicObject dynamicObject, IDataEntityProperty property, String name) {
        String value;
        if (property instanceof BasedataProp) {
            DynamicObject baseData = dynamicObject.getDynamicObject(name);
            // Material is shown by its master number, and any other base data by the property's
            // own display field.
            if ("material".equals(name)) {
                value = (baseData == null) ? "" : baseData.getString("masterid.number");
            } else {
                String displayProp = ((BasedataProp)property).getDisplayProp();
                value = (baseData == null) ? "" : baseData.getString(displayProp);
            }
        } else if (property instanceof ComboProp) {
            value = dynamicObject.getString(name);
            List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
            // Replaces the stored combo value with its localised label; when no item matches, the
            // raw value is kept.
            for (ValueMapItem comboItem : comboItems) {
                if (StringUtils.equals(comboItem.getValue(), value))
                    value = comboItem.getName().getLocaleValue();
            }
        } else if (property instanceof DateProp) {
            Date date = dynamicObject.getDate(name);
            value = (date == null) ? "" : DATE_FORMAT.format(date);
        } else if (property instanceof DateTimeProp) {
            Date date = dynamicObject.getDate(name);
            value = (date == null) ? "" : DATETIME_FORMAT.format(date);
        } else if (property instanceof BigIntProp) {
            value = dynamicObject.getString(name);
        } else if (property instanceof DecimalProp) {
            // toPlainString avoids scientific notation, so a quantity of 1E+3 is written as
            // "1000".
            BigDecimal qty = dynamicObject.getBigDecimal(name);
            value = qty.toPlainString();
        } else {
            value = dynamicObject.getString(name);
        }
        return value;
    }
}
