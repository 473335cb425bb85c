/*
 * Imports an uploaded Excel sheet of purchase forecast rows and writes buyer adjustment and
 * recalculated gap quantities back to the database. Clicking confirm starts a progress bar. Its
 * first tick launches a pool-thread worker, batchExecute, which reads and validates the rows,
 * groups them by material, Plan Id and supplier, and runs batched SQL inside one transaction. The
 * worker and the form talk through page cache keys. Later ticks read those keys and either show
 * progress, export validation errors to a downloadable workbook, show the exception, or hand the
 * result to the parent and close.
 */
package kd.scmc.pm.forecast.formplugin.supplydemand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.scmc.pm.forecast.business.helper.ExcelImportMessageHelper;
import kd.scmc.pm.forecast.business.helper.ExecuteSql;
import kd.scmc.pm.forecast.business.helper.SupplyDemandHelper;
import kd.scmc.pm.forecast.business.helper.excel.ExcelUtils;
import kd.scmc.pm.forecast.common.consts.SupplyDemandAdjustConsts;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 *
 * <pre>
 * 需求、供应信息明细表单导入excel插件
 * </pre>
 */
public class ExcelImportPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {

    /**
     * Key of the confirm button. Clicking it starts the progress bar, and beforeClick cancels the
     * click when nothing has been uploaded.
     */
    private static final String btn_ok = "ok";

    /**
     * Key of the button that downloads the error workbook. It is hidden after binding and shown
     * once exportErrorInfo has saved a file.
     */
    private static final String btn_view = "view";

    private static final String attachmentpanel = "attachmentpanel";

    private static final String progressbarap = "progressbar";

    /**
     * Page cache key of the error workbook's temporary URL. exportErrorInfo writes it and the view
     * button reads it.
     */
    private static final String cachekey_url = "errorFileUrl";

    /**
     * Page cache key of the progress text that the worker sets and each non-final tick displays.
     */
    private static final String cachekey_tip = "tip";

    /**
     * Page cache key of the progress percentage, stored as a string. A missing or blank value
     * means 0, which makes the next tick start the worker.
     */
    private static final String cachekey_progress = "progress";

    /**
     * The worker sets this key, exception or validate_error to end a run. onProgress checks them
     * in the order exception, validate_error, complete.
     */
    private static final String cachekey_complete = "complete";

    /**
     * Holds the text built by setExceptionStack: the exception's toString plus its stack frames.
     */
    private static final String cachekey_exception = "exception";

    /**
     * Holds the validation messages as a JSON list, which onProgress parses back into a List.
     */
    private static final String cachekey_validate_error = "validate_error";

    /**
     * Width of the single error column in POI units of 1/256 of a character, so about 71
     * characters.
     */
    private static final int max_colwidth = 18215;  // 列的最大宽度

    private static final Log log = LogFactory.getLog(ExcelImportPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        this.addClickListeners(new String[]{btn_ok, btn_view});

        AttachmentPanel attachmentPanel = this.getControl(attachmentpanel);
        attachmentPanel.addUploadListener(this);

        ProgressBar progressBar = this.getControl(progressbarap);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {

        super.afterBindData(event);
        // The view button stays hidden until an error workbook exists to download.
        this.getView().setVisible(Boolean.FALSE, new String[]{btn_view});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control control = (Control)evt.getSource();
        AttachmentPanel attachmentPanel = this.getControl(attachmentpanel);

        // Only the confirm button is checked here. Cancelling the event stops click from running,
        // so the progress bar never starts without an attachment.
        if (StringUtils.equals(btn_ok, control.getKey())) {
            List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
            if (attachmentDataList.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先上传文件", "ExcelImportPlugin_26", "scmc-pm-forecast", new Object[0]));
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String key = control.getKey();

        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        if (btn_ok.equals(key)) {
            // Starting the bar makes the framework call onProgress repeatedly. The first call,
            // with progress still 0, launches the import.
            view.showLoading(
                    new LocaleString(ResManager.loadKDString("正在上载…", "ExcelImportPlugin_27", "scmc-pm-forecast", new Object[0])));
            ProgressBar progressBar = this.getControl(progressbarap);
            progressBar.start();
        } else if (btn_view.equals(key)) {
            // The URL is set only by exportErrorInfo, which also makes this button visible.
            String tempUrl = pageCache.get(cachekey_url);
            view.download(tempUrl);
            this.getView().setVisible(Boolean.TRUE, new String[]{btn_view});
        }

    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Progress comes from the page cache, not the bar, so the worker thread can advance it
        // with setProgress.
        int progress = this.getProgress();

        // Progress is set to 1 before the worker is submitted, so later ticks take the other
        // branch and only one worker starts per run. The worker runs once on the named pool with a
        // request context created for thread-pool use.
        if (progress == 0) {
            this.setProgress(1);
            this.setTip(ResManager.loadKDString("正在解析...", "ExcelImportPlugin_28", "scmc-pm-forecast", new Object[0]));

            RequestContext rc = RequestContextCreator.createForThreadPool();
            Runnable runnable = new RequestContextRunnable(this::batchExecute, rc);
            runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
            ThreadPools.executeOnce("SCMC-PM-FORECAST", runnable);
        } else {

            IFormView view = this.getView();
            IPageCache pageCache = this.getPageCache();
            String exceptionStack = pageCache.get(cachekey_exception);  // 执行遇到的异常
            String validateError = pageCache.get(cachekey_validate_error);
            String completed = pageCache.get(cachekey_complete);
            // An exception takes precedence over validation errors, which take precedence over
            // completion. With none of the three set, the tick only refreshes the loading text
            // from the cached tip and progress.
            if (exceptionStack != null) {
                ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
                progressBar.stop();
                // Removing the progress, exception and validation keys resets progress to 0, so a
                // later confirm click starts a fresh run.
                removeCache();
                view.hideLoading();
                view.showErrMessage(exceptionStack, "");
            }
            else if(validateError != null) {
                List<String> validateErrors = SerializationUtils.fromJsonString(validateError, List.class);
                ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
                progressBar.stop();
                removeCache();
                view.hideLoading();
                // When there are messages, the confirm button is hidden, the helper's data is
                // cleared and the messages are exported. An empty list only stops the bar.
                if (validateErrors.size() > 0) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{btn_ok});
                    //excel数据缓存清空
                    ExcelImportMessageHelper.clear();
                    exportErrorInfo(validateErrors);
                }
            }
            else if (completed != null) {
                ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
                progressBar.stop();
                // On success the string stored by setCompleted is handed to the parent view before
                // the form closes.
                view.returnDataToParent(completed);
                view.close();
            }
            else {
                String tip = this.getTip();
                view.showProgressLoading(new LocaleString(tip), progress);
            }
        }

    }

    /**校验excel导入的模板
     * @param excelData excel导入的数据，不含表头行
     * @return 错误信息
     */
    private List<String> validationExcelData(List<List<String>> excelData) {
        // Collects every problem instead of stopping at the first one. Rows are reported as i+2
        // because excelData excludes the header, so index 0 is spreadsheet row 2. Columns are
        // reported 1-based as k+1. A short row or non-numeric text throws here, and batchExecute
        // turns that into one template error.
        List<String> validateErrors = new ArrayList<>();
        //采购预测明细基础错误提示信息。
        for (int i = 0; i < excelData.size(); i++) {
            List<String> row = excelData.get(i);
            //物料编码
            String material = row.get(SupplyDemandAdjustConsts.MATERIAL_COLUMN);
            // Columns 2, 3 and 7 are read by fixed position, while the other three key fields use
            // the SupplyDemandAdjustConsts indexes. Each of the six must be non-null and
            // non-empty.
            if (material == null || "".equals(material)) {
                validateErrors.add(String.format(ResManager.loadKDString("第 %d 行【物料编码】不能为空，不允许调整导入excel模板。", "ExcelImportPlugin_48", "scmc-pm-forecast", new Object[0]),i+2));
            }
            //物料名称
            String materialName = row.get(2);
            if (materialName == null || "".equals(materialName)) {
                validateErrors.add(String.format(ResManager.loadKDString("第 %d 行【物料名称】不能为空，不允许调整导入excel模板。", "ExcelImportPlugin_25", "scmc-pm-forecast", new Object[0]),i+2));
            }
            //单据编号
            String plannum = row.get(3);
            if (plannum == null || "".equals(plannum)) {
                validateErrors.add(String.format(ResManager.loadKDString("第 %d 行【单据编号】不能为空，不允许调整导入excel模板。", "ExcelImportPlugin_49", "scmc-pm-forecast", new Object[0]),i+2));
            }
            //Plan Id
            String planId = row.get(SupplyDemandAdjustConsts.PLAN_ID_COLUMN);
            if (planId == null || "".equals(planId)) {
                validateErrors.add(String.format(ResManager.loadKDString("第 %d 行【Plan Id】不能为空，不允许调整导入excel模板。", "ExcelImportPlugin_50", "scmc-pm-forecast", new Object[0]),i+2));
            }
            //供应商编码
            String supplierNumber = row.get(SupplyDemandAdjustConsts.SUPPLIER_COLUMN);
            if (supplierNumber == null || "".equals(supplierNumber)) {
                validateErrors.add(String.format(ResManager.loadKDString("第 %d 行【供应商编码】不能为空，不允许调整导入excel模板。", "ExcelImportPlugin_51", "scmc-pm-forecast", new Object[0]),i+2));
            }
            //供应商名称
            String supplierName = row.get(7);
            if (supplierName == null || "".equals(supplierName)) {
                validateErrors.add(String.format(ResManager.loadKDString("第 %d 行【供应商名称】不能为空，不允许调整导入excel模板。", "ExcelImportPlugin_52", "scmc-pm-forecast", new Object[0]),i+2));
            }
            //子类型
            String subType = String.valueOf(row.get(SupplyDemandAdjustConsts.SUB_TYPE_COLUMN)).replaceAll("\\s*", "");
            //采购员调整行：从日期起始列开始的 28 + 4 + 75 列均需校验
            if(ResManager.loadKDString("采购员调整", "ExcelImportPlugin_34", "scmc-pm-forecast", new Object[0]).equalsIgnoreCase(subType)) {
                // Only rows whose sub type, with all whitespace removed, matches the buyer
                // adjustment label are checked cell by cell. The loop spans 107 columns from
                // ENTRY_DATE_COLUMN: 28 day columns, 4 further columns and 75 week columns, so the
                // 4 in between must also be numeric. String.valueOf turns a null sub type into
                // "null", which matches no label.
                for (int k = SupplyDemandAdjustConsts.ENTRY_DATE_COLUMN; k < SupplyDemandAdjustConsts.ENTRY_DATE_COLUMN+28+4+75; k++) {
                    String value = row.get(k);
                    // A null cell gives one message. The decimal test looks at the text, not the
                    // number, so "2.0" is rejected as decimal, and "-1.5" gets both the negative
                    // and the decimal message.
                    if (value == null) {
                        validateErrors.add(String.format(ResManager.loadKDString("第 %1$s 行 %2$s 列不能为空，不允许调整导入excel模板。", "ExcelImportPlugin_35", "scmc-pm-forecast", new Object[0]),i+2,k+1));
                    } else {
                        BigDecimal decimal = new BigDecimal(value);
                        if (BigDecimal.ZERO.compareTo(decimal) > 0) {
                            validateErrors.add(String.format(ResManager.loadKDString("第 %1$s 行 %2$s 列不能为负数，不允许调整导入excel模板。", "ExcelImportPlugin_36", "scmc-pm-forecast", new Object[0]),i+2, k+1));
                        }
                        if (value.contains(".")) {
                            validateErrors.add(String.format(ResManager.loadKDString("第 %1$s行 %2$s 列不能为小数，不允许调整导入excel模板。", "ExcelImportPlugin_53", "scmc-pm-forecast", new Object[0]),i+2, k+1));
                        }
                    }
                }
            }
        }
        return validateErrors;
    }

    /**
     *  批量执行业务逻辑
     */
    private void batchExecute() {
        //获取文件流
        AttachmentPanel attachmentPanel = this.getControl(attachmentpanel);
        // The stream comes from the attachment panel and page cache. The three lists below collect
        // parameter rows for the day, week and status SQL statements, which are fetched before
        // parsing.
        InputStream inputStream = SupplyDemandHelper.obtainInputStream(attachmentPanel, getPageCache());
        //路由
        DBRoute dbRoute = DBRoute.of("scm");
        //采购预测明细字段值list
        List<Object[]> values_day = new ArrayList<>();
        List<Object[]> values_week = new ArrayList<>();
        //采购员状态list
        List<Object[]> values_status = new ArrayList<>();

        //采购预测明细子单据体（天）
        String invokeExeSql = SupplyDemandHelper.invokeExeSql_day();
        //采购预测明细子单据体（周）
        String invokeExeSql_week = SupplyDemandHelper.invokeExeSql_week();
        //采购预测采购员调整状态
        String invokeExeSql_status = SupplyDemandHelper.invokeBuyerStatusSql();
        Map<String, List<List<String>>> data;
        try {
            // The parsed rows are copied into a new list before the parser's cached data is
            // cleared.
            List<List<String>> excelData = new ArrayList<>(ExcelUtils.convertEasyExcelToList(inputStream));
            //清除缓存中的excel数据
            ExcelUtils.clearData();
            // Reports the parsed row count to ExcelImportMessageHelper before validation.
            ExcelImportMessageHelper.add(excelData.size(), 0, null);

            List<String> validateErrors;
            //导入的单据校验是否校验通过。
            try {
                //数据校验。
                validateErrors = validationExcelData(excelData);
            } catch (Exception e) {
                // Any exception thrown during validation replaces all messages with one template
                // error. Storing it under validate_error lets the next tick stop the bar and
                // export it.
                log.info("采购预测采购员调整引入异常", e);
                validateErrors = Collections.singletonList(ResManager.loadKDString("导入的模板不符合要求。", "ExcelImportPlugin_47", "scmc-pm-forecast", new Object[0]));
                //保存校验异常信息。
                getPageCache().put(cachekey_validate_error, SerializationUtils.toJsonString(validateErrors));
                return;
            }
            //报错
            if(!validateErrors.isEmpty()){
                //保存校验异常信息。
                getPageCache().put(cachekey_validate_error, SerializationUtils.toJsonString(validateErrors));
                // Returning here, before the transaction, leaves the database untouched when any
                // row fails validation.
                return;
            }

            if (inputStream != null) {
                inputStream.close();
            }

            //将导入的excel源数据按 物料编码、Plan Id、供应商编码 分组
            data = excelData.stream().collect(Collectors.groupingBy(this::groupKey));
        } catch (Exception e) {
            // Failures while reading or grouping are stored as an exception stack for the polling
            // UI and rethrown. This ends the worker before the transaction starts.
            log.info(e.getLocalizedMessage());
            this.setExceptionStack(e);
            throw new KDBizException(new ErrorCode("", e.getMessage()), e);
        }

        // One transaction named import wraps every batch. Any Throwable inside marks it for
        // rollback, so batches already sent in this run are not committed.
        try (TXHandle handle = TX.required("import")) {
            try {
                int rowNum = 0;
                int progress = 0;

                // Each entry holds the rows sharing material code, Plan Id and supplier code.
                // Within a group, the last row of each of the four sub types wins. Rows with any
                // other sub type only add their entry id to the status batch.
                for (Map.Entry<String, List<List<String>>> entry : data.entrySet()) {
                    List<List<String>> value = entry.getValue();
                    List<String> purpfline = null, supplyline = null, adjustline = null, gapline = null;


                    for (List<String> dto : value) {
                        //子类型
                        String subtype = dto.get(SupplyDemandAdjustConsts.SUB_TYPE_COLUMN).replaceAll("\\s*", "");
                        if (ResManager.loadKDString("本期需求", "ExcelImportPlugin_38", "scmc-pm-forecast", new Object[0]).equalsIgnoreCase(subtype)) {
                            purpfline = dto;
                        }
                        if (ResManager.loadKDString("本期供应", "ExcelImportPlugin_39", "scmc-pm-forecast", new Object[0]).equalsIgnoreCase(subtype)) {
                            supplyline = dto;
                        }
                        if (ResManager.loadKDString("采购员调整", "ExcelImportPlugin_34", "scmc-pm-forecast", new Object[0]).equalsIgnoreCase(subtype)) {
                            adjustline = dto;
                        }
                        if (ResManager.loadKDString("本期缺口", "ExcelImportPlugin_40", "scmc-pm-forecast", new Object[0]).equalsIgnoreCase(subtype)) {
                            gapline = dto;
                        }

                        //采购员调整单据状态数据
                        values_status.add(new Object[]{Long.parseLong(dto.get(SupplyDemandAdjustConsts.ENTRY_ID_COLUMN))});
                    }

                    // 先判断是否有采购员调整 如果有计算本期缺口逻辑时会被用到
                    if (adjustline != null) {
                        // Each day row holds 28 quantities plus the adjustment line's entry id at
                        // index 28. Each week row holds 75 quantities plus the id at index 75. The
                        // 4 columns between the two blocks are skipped: i = 27 reads
                        // startField+27, while i = 28 reads startField+32 and lands in
                        // entity_week[0].
                        long entryId = Long.parseLong(adjustline.get(SupplyDemandAdjustConsts.ENTRY_ID_COLUMN));
                        Object[] entity_day = new Object[29];
                        Object[] entity_week = new Object[76];
                        //采购员调整数量
                        int startField = SupplyDemandAdjustConsts.ENTRY_DATE_COLUMN;
                        for (int i = 0; i < 28 + 75; i++) {
                            String purAdjust = adjustline.get(i >= 28 ? startField + 4 + i : startField + i);

                            BigDecimal adjustQty = new BigDecimal(purAdjust);
                            if (i < 28) {
                                entity_day[i] = adjustQty;
                            } else {
                                entity_week[i - 28] = adjustQty;
                            }
                        }
                        // 采购预测明细子单据体 采购员调整数量实体-28天
                        entity_day[28] = entryId;
                        values_day.add(entity_day);
                        entity_week[75] = entryId;
                        values_week.add(entity_week);
                    }

                    // 本期需求、本期供应、采购员调整、本期缺口都存在时更新本期缺口
                    if (gapline != null && adjustline != null && supplyline != null && purpfline != null) {
                        // The gap row is recalculated only when all four sub types are present in
                        // the group. Otherwise no gap day or week row is written for that group.
                        calcGap(gapline, adjustline, supplyline, purpfline, values_day, values_week);
                    }

                    // Each group counts as four rows. rowNum & 0x3FF is zero when rowNum is a
                    // multiple of 1024, that is every 256 groups, and then progress rises by 2,
                    // capped at 99 so the bar never reaches 100 before completion. For example,
                    // 512 groups give rowNum 2048 and progress 4.
                    rowNum = rowNum + 4;
                    if ((rowNum & 0x3FF) == 0) {
                        progress = progress + 2;
                        if (progress >= 100) {
                            progress = 99;
                        }
                        this.setProgress(progress);
                        this.setTip(String.format(ResManager.loadKDString("正在处理%d条", "ExcelImportPlugin_41", "scmc-pm-forecast", new Object[0]), rowNum));
                    }
                    // A list is sent and cleared when its size is a positive multiple of
                    // BATCH_NUM. The day and week lists grow by up to two entries per group and
                    // the status list by one per row. Whatever is left after the loop is sent
                    // below.
                    if (values_day.size() > 0 && values_day.size() % SupplyDemandAdjustConsts.BATCH_NUM == 0) {
                        // execute采购预测明细子单据体（天）
                        ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql, values_day);
                        values_day.clear();
                    }
                    if (values_week.size() > 0 && values_week.size() % SupplyDemandAdjustConsts.BATCH_NUM == 0) {
                        // execute 采购预测明细子单据体（周）
                        ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql_week, values_week);
                        values_week.clear();
                    }
                    if (values_status.size() > 0 && values_status.size() % SupplyDemandAdjustConsts.BATCH_NUM == 0) {
                        // execute采购员调整状态
                        ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql_status, values_status);
                        values_status.clear();
                    }
                }
                // Sends the remaining partial batches so every row is written before completion is
                // signalled.
                if (values_day.size() != 0) {
                    // execute采购预测明细子单据体（天）
                    ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql, values_day);
                    values_day.clear();
                }
                if (values_week.size() != 0) {
                    // execute采购预测明细子单据体（周）
                    ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql_week, values_week);
                    values_week.clear();
                }

                if (values_status.size() != 0) {
                    // execute采购员调整状态
                    ExecuteSql.batchInvokeSql(dbRoute, invokeExeSql_status, values_status);
                    values_status.clear();
                }

                // Reports data.size() * 4 as processed, using the same four-rows-per-group count
                // as rowNum. setCompleted then lets the next tick return to the parent.
                ExcelImportMessageHelper.add(0, data.size() * 4, null);
                this.setCompleted();
            } catch (Throwable ex) {
                // Catching Throwable means errors as well as exceptions, including parsing
                // failures on columns validation does not check, reach the page cache and mark the
                // transaction for rollback before being rethrown.
                if (log.isErrorEnabled()) {
                    log.info(ex.getLocalizedMessage());
                }
                this.setExceptionStack(ex);
                handle.markRollback();
                throw new KDBizException(new ErrorCode("", ex.getMessage()), ex);
            }
        }
    }

    /**计算每天的缺口数量
     * @param gapLine 本期缺口所在的行数据
     * @param adjustLine 采购员调整所在的行数据
     * @param supplyLine 本期供应所在的行数据
     * @param pfLine 本期需求所在的行数据
     * @param values_day 天数量待执行参数
     * @param values_week 周数量待执行参数
     */
    private void calcGap(List<String> gapLine, List<String> adjustLine, List<String> supplyLine, List<String> pfLine, List<Object[]> values_day, List<Object[]> values_week) {
        // The gap is a running total over all 103 columns, carried from the last day column into
        // the first week column, and null cells count as zero. Example: adjustment 10 with demand
        // 4 gives 6. A next column with adjustment 3 and demand 5 gives 4, which is also what that
        // column stores.
        BigDecimal gap = BigDecimal.ZERO;
        //分录id
        String entryIdColumn = gapLine.get(SupplyDemandAdjustConsts.ENTRY_ID_COLUMN);
        long entryId;
        // A missing entry id on the gap row becomes 0 instead of failing the parse.
        if (entryIdColumn == null) {
            entryId = 0L;
        } else {
            entryId = Long.parseLong(entryIdColumn);
        }

        Object[] entity_day = new Object[29];
        Object[] entity_week = new Object[76];
        int startField = SupplyDemandAdjustConsts.ENTRY_DATE_COLUMN;

        //本期缺口逐列累计：采购员调整不小于0时，缺口 += 采购员调整 - 本期需求；
        //否则本期供应不为0时，缺口 += 本期供应 - 本期需求，本期供应为0时缺口不变
        for (int i = 0; i < 28 + 75; i++) {
            // This uses the same mapping as the adjustment rows. Day column i is at startField+i,
            // and week columns skip 4 more, so i = 30 reads startField+34.
            int dataIndex = i >= 28 ? startField + 4 + i : startField + i;
            String purPf = pfLine.get(dataIndex);
            BigDecimal pfQty = (purPf == null ? BigDecimal.ZERO : new BigDecimal(purPf));

            String purAdjust = adjustLine.get(dataIndex);
            BigDecimal adjustQty = (purAdjust == null ? BigDecimal.ZERO : new BigDecimal(purAdjust));

            if(adjustQty.compareTo(BigDecimal.ZERO) >= 0) {
                gap = adjustQty.subtract(pfQty).add(gap);
            } else {
                String purSupply = supplyLine.get(dataIndex);
                BigDecimal supplyQty = (purSupply == null ? BigDecimal.ZERO : new BigDecimal(purSupply));
                if(supplyQty.compareTo(BigDecimal.ZERO) != 0 ){
                    gap = supplyQty.subtract(pfQty).add(gap);
                } else {
                    gap = (BigDecimal.ZERO.add(gap));
                }
            }

            // 前28列为天数量，其余为周数量
            if (i < 28) {
                entity_day[i] = gap;
            } else {
                entity_week[i - 28] = gap;
            }
        }
        // Each call adds exactly one day row and one week row, keyed by the gap row's own entry
        // id. They follow the adjustment rows that batchExecute added for the same group.
        entity_day[28] = entryId;
        values_day.add(entity_day);
        entity_week[75] = entryId;
        values_week.add(entity_week);
    }

    /** excel数据行按 物料编码、Plan Id、供应商编码 分组
     * @param detail excel数据行
     * @return 返回 物料编码、Plan Id、供应商编码 拼接的String
     */
    public String groupKey(List<String> detail) {
        // Joins the three values with no separator, and string concatenation writes a null as
        // "null". Rows with equal joined text fall into the same group in batchExecute.
        return detail.get(SupplyDemandAdjustConsts.MATERIAL_COLUMN) +
                detail.get(SupplyDemandAdjustConsts.PLAN_ID_COLUMN) +
                detail.get(SupplyDemandAdjustConsts.SUPPLIER_COLUMN);
    }

    /**
     * 错误excel导出
     * @param validateErrors 校验错误信息
     */
    private void exportErrorInfo(List<String> validateErrors) {
        // The workbook's temp files are disposed of before it is closed, which leaves them on disk.
        try (SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(); Closeable tempFiles = sxssfWorkbook::dispose) {
            // Builds a one-column sheet in memory. Row 0 is the red, centred header and row i+1
            // holds message i.
            try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
                SXSSFSheet sheet = sxssfWorkbook.createSheet(ResManager.loadKDString("错误提示信息", "ExcelImportPlugin_43", "scmc-pm-forecast", new Object[0]));
                SXSSFRow headRow = sheet.createRow(0);
                // 设置错误信息标题样式
                SXSSFCell cell = headRow.createCell(0, CellType.STRING);
                CellStyle cellStyle = sxssfWorkbook.createCellStyle();
                //设置字体样式为红字
                Font font = sxssfWorkbook.createFont();
                // IndexedColors: 10-红色
                font.setColor(IndexedColors.RED.getIndex());
                cellStyle.setFont(font);
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(ResManager.loadKDString("错误原因", "ExcelImportPlugin_44", "scmc-pm-forecast", new Object[0]));
                // 第1行为列信息
                int errorInfoListSize = validateErrors.size();
                for (int i = 0; i < errorInfoListSize; i++) {
                    String errorInfo = validateErrors.get(i);
                    SXSSFRow row = sheet.createRow(i + 1);
                    row.createCell(0, CellType.STRING).setCellValue(errorInfo);
                }
                sheet.setColumnWidth(0, max_colwidth);
                // The whole workbook is written to a byte array and saved to the common temp file
                // cache. The returned URL goes into the page cache for the view button.
                sxssfWorkbook.write(outStream);
                ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String tempUrl = cache.saveAsUrl(ResManager.loadKDString("错误日志详情.xlsx", "ExcelImportPlugin_45", "scmc-pm-forecast", new Object[0]), inStream, 7200);

                this.getPageCache().put(cachekey_url, tempUrl);
                // Showing the view button together with the tip is the only way the error file is
                // offered for download.
                this.getView().setVisible(Boolean.TRUE, new String[]{btn_view});
                this.getView().showTipNotification(ResManager.loadKDString("导入失败，点击查看详情查询错误日志", "ExcelImportPlugin_46", "scmc-pm-forecast", new Object[0]));

                inStream.close();
            }
        } catch (IOException e) {
            // IO failures are logged and rethrown as KDBizException from inside the progress tick
            // that called this method.
            log.info("异常：", e);
            throw new KDBizException(new ErrorCode("", e.getMessage()), e);
        }
    }

    /**
     * Stores the exception's toString, then ": ", then one stack frame per line. Only the
     * top-level exception's frames are included, not its causes. onProgress shows this text
     * unchanged in an error message.
     */
    protected void setExceptionStack(Throwable exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        String stack = Arrays.stream(stackTrace).map(StackTraceElement::toString).collect(Collectors.joining("\n"));
        this.getPageCache().put(cachekey_exception, exception + ": " + stack);
    }

    /**
     * Leaves tip, errorFileUrl and complete in place, so the error file stays downloadable after a
     * failed run is reset.
     */
    private void removeCache() {
        IPageCache pageCache = this.getPageCache();
        pageCache.remove(cachekey_progress);
        pageCache.remove(cachekey_exception);
        pageCache.remove(cachekey_validate_error);
    }

    /**
     * A missing or blank value reads as 0, which onProgress treats as "not started".
     */
    private int getProgress() {
        String progressText = this.getPageCache().get(cachekey_progress);
        return StringUtils.isBlank(progressText) ? 0 : Integer.parseInt(progressText);
    }

    private void setProgress(int progress) {
        this.getPageCache().put(cachekey_progress, String.valueOf(progress));
    }

    private void setTip(String tip) {
        this.getPageCache().put(cachekey_tip, tip);
    }

    private String getTip() {
        return this.getPageCache().get(cachekey_tip);
    }

    /**
     * onProgress ends polling when this key is present, and returnDataToParent sends the stored
     * "true" string.
     */
    protected void setCompleted() {
        this.getPageCache().put(cachekey_complete, String.valueOf(true));
    }


}
