/*
 * Exports the bill's entry grid to an Excel workbook and hands it to the user as a download when
 * the exportentry operation runs. Before the operation, the plan's date column JSON must be
 * filled, or the operation is cancelled with a tip. After it, each entry row first has its
 * per-date quantities packed into a JSON field, and then the export builds one sheet. In that
 * sheet a hidden first row holds field keys, the second row holds display names and date labels,
 * and each later row holds one entry. The date column list comes from the page cache, from the
 * model's date column JSON, or from the plan scheme and start date; the list of required fields is
 * read from the page cache.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scmc.pm.forecast.business.helper.DateHelper;
import kd.scmc.pm.forecastplan.business.helper.ForecastPlanSchemeHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * <br>
 * 预测计划方案模板导出插件<br>
 */
public class ForecastPlanTplExportPlugin extends AbstractBillPlugIn {

    /**
     * Page-cache key under which the date column list is stored as JSON once it has been derived
     * from the scheme and plan start date; getDateColumnListForCacheModel reads it first.
     */
    private static final String CACHE_KEY_DATECOLUMN_LIST = "cache_key_datecolumn_list";

    /**
     * Formats plain date cells as year-month-day text in the export; it is held per plugin
     * instance and used only by export.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Page-cache key whose value is a JSON list of field keys; a basedata number column whose
     * field is in that list gets a leading asterisk and the red style in the second header row.
     */
    private static final String CACHE_KEY_MUSTINPUT = "mustinput";

    /**
     * Grid column keys that are never written to the sheet even when their property is exportable,
     * such as the quantity JSON carrier, the quantity field, source bill references and entry
     * audit fields.
     */
    private static String[] noExportKeys = new String[] {"dateqtyjson", "qty", "srcbillentity", "srcbillno",
        "srcbillid", "srcbillentryseq", "srcbillentryid", "entrymodifier", "entrycreator", "entrycreatetime",
        "entrymodifytime"};

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((FormOperate)e.getSource()).getOperateKey();
        if ("exportentry".equals(operateKey)) {
            // The sheet's date headers and quantity lookups depend on the date column JSON, so a
            // non-blank message here cancels the operation and shows the message instead of
            // exporting.
            String errorMsg = checkMustInput();
            if (StringUtils.isNotBlank(errorMsg)) {
                e.setCancel(true);
                this.getView().showTipNotification(errorMsg);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The per-date quantities must be packed into each row's dateqty JSON field before export
        // reads that field, so batchDealDateQty has to run before export.
        String operateKey = e.getOperateKey();
        // 导出日期数量信息
        if ("exportentry".equals(operateKey)) {
            // 批量处理日期数量
            batchDealDateQty();
            // 导出
            export();
        }
    }

    /**
     * 批量处理日期数量
     * 
     */
    private void batchDealDateQty() {
        IDataModel model = this.getModel();
        // An empty list (no model, or no scheme or start date) leaves every row unchanged.
        List<String> dateColumnList = getDateColumnListForCacheModel();
        if (dateColumnList == null || dateColumnList.isEmpty()) {
            return;
        }
        DynamicObjectCollection billEntrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject row : billEntrys) {
            // LinkedHashMap keeps the JSON in list order; each key is a date column field key, the
            // same string that later appears as second-row header text for the lookup. E.g.
            // columns [d1, d2] holding 5 and null give the map {d1=5, d2=null}.
            Map<String, BigDecimal> dateQtyMap = new LinkedHashMap<>(dateColumnList.size());
            for (String dateColumn : dateColumnList) {
                BigDecimal qty = row.getBigDecimal(dateColumn);
                dateQtyMap.put(dateColumn, qty);
            }
            String dateQtyJson = SerializationUtils.toJsonString(dateQtyMap);
            // Export reads this field back from each entry row to fill that row's date columns.
            row.set("dateqtyjson_tag", dateQtyJson);
        }
    }

    /**
     * 从缓存模型中获取日期列表
     * 
     * @return 日期列表
     */
    private List<String> getDateColumnListForCacheModel() {
        // Lookup order is page cache, then the model's datecolumnjson_tag, then the scheme helper;
        // only the helper's result is written back to the page cache.
        List<String> dateColumnList = new ArrayList<>(16);
        String dateColumnCache = getPageCache().get(CACHE_KEY_DATECOLUMN_LIST);
        if (StringUtils.isNotBlank(dateColumnCache)) {
            dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnCache, String.class);
        } else {
            IDataModel model = this.getModel();
            if (model == null) {
                return dateColumnList;
            }
            String dateColumnJson = (String)model.getValue("datecolumnjson_tag");
            if (StringUtils.isNotBlank(dateColumnJson)) {
                dateColumnList = SerializationUtils.fromJsonStringToList(dateColumnJson, String.class);
            } else {
                DynamicObject scheme = (DynamicObject)model.getValue("forecastplanscheme");
                Date date = (Date)model.getValue("planstartdate");
                // Without both a scheme and a start date no columns can be derived, so the empty
                // list is returned.
                if (scheme == null || date == null) {
                    return dateColumnList;
                }
                Long schemeId = (Long)scheme.getPkValue();
                dateColumnList = ForecastPlanSchemeHelper.getDateColumnList(schemeId, date);
                getPageCache().put(CACHE_KEY_DATECOLUMN_LIST, SerializationUtils.toJsonString(dateColumnList));
            }
        }
        return dateColumnList;
    }

    /**
     * 必填项的校验
     */
    private String checkMustInput() {
        IDataModel model = this.getModel();
        String dateColumJson = (String)model.getValue("datecolumnjson_tag");
        // Returns a localized message when the date column JSON is blank and null otherwise;
        // beforeDoOperation treats any non-blank result as a reason to cancel.
        if (StringUtils.isBlank(dateColumJson)) {
            return ResManager.loadKDString("请填写预测计划方案和计划开始日期，再进行操作。",
                "ForecastPlanTplExportPlugin_6", "scmc-pm-forecast");
        }
        return null;
    }

    /**
     * 导出分录数据到Excel并下载
     */
    private void export() {
        // Progress starts at 0 here and moves to 99 before the download; the finally block hides
        // it whether the export succeeds or throws.
        this.getView().showProgressLoading(
            new LocaleString(ResManager.loadKDString("正在导出...", "ForecastPlanTplExportPlugin_1", "scmc-pm-forecast")),
            0);

        // The try-with-resources closes both the workbook and the byte stream when the block ends,
        // and first disposes of the workbook's temp files, which close leaves on disk.
        try (SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(); Closeable tempFiles = sxssfWorkbook::dispose;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();) {
            // 主界面
            IFormView entryView = this.getView();
            // 获取分录表格控件
            EntryGrid entryGrid = entryView.getControl("entryentity");
            // 分录表格的列
            List<Control> keys = entryGrid.getItems();

            // 属性字段中 可导出的字段
            List<String> exportKeys = getExportKeys(this.getModel().getDataEntityType(), keys);
            // 不可导出的字段
            List<String> noExportKeyList = getNoExportKeys();

            // 可导出 keys
            keys = keys.stream()
                .filter(control -> exportKeys.contains(control.getKey()) && !noExportKeyList.contains(control.getKey()))
                .collect(Collectors.toList());
            // The unfiltered collection also supplies the entry's property collection that
            // initHeadRow uses to decide which grid keys are basedata.
            DynamicObjectCollection entryEntityAll = entryView.getModel().getEntryEntity("entryentity");

            // 有类型字段时只保留类型为A的数据
            DynamicObjectCollection entryEntity = new DynamicObjectCollection();
            for (DynamicObject entry : entryEntityAll) {
                if (entry.containsProperty("type")) {
                    String type = entry.getString("type");
                    if ("A".equals(type)) {
                        entryEntity.add(entry);
                    }
                } else {
                    entryEntity.add(entry);
                }
            }
            String dateColumnJson = (String)this.getModel().getValue("datecolumnjson_tag");
            // Dates come from the model JSON that beforeDoOperation checked, not from the page
            // cache; the order of this list fixes the order of the dateqty columns and their
            // second-row labels.
            List<String> dateColumnList = SerializationUtils.fromJsonString(dateColumnJson, List.class);
            // 获取动态类型实体
            DataEntityPropertyCollection properties = entryEntityAll.getDynamicObjectType().getProperties();
            // 主实体类型
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            // 创建sheet
            SXSSFSheet sheet = sxssfWorkbook.createSheet(dataEntityType.getDisplayName().toString());
            // 处理第一行标头--开发人员
            SXSSFRow firstRow = initHeadRow(sxssfWorkbook, sheet, properties, dateColumnList, keys);
            // 处理第二行标题--显示名称
            SXSSFRow secondRow = initSecondRow(sxssfWorkbook, sheet, firstRow, dataEntityType, dateColumnList);
            // 不锁定的单元格样式
            CellStyle unlockCellStyle = sxssfWorkbook.createCellStyle();
            // 背景色
            unlockCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            unlockCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // 文本默认不锁定
            unlockCellStyle.setLocked(false);

            // id列的单元格样式
            CellStyle idCellStyle = sxssfWorkbook.createCellStyle();
            // 文本默认不锁定
            idCellStyle.setLocked(false);

            CellStyle cellStyleGAP = sxssfWorkbook.createCellStyle();
            // 文本默认不锁定
            cellStyleGAP.setLocked(false);

            // 以及字体颜色
            Font font = sxssfWorkbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());

            // 设置颜色
            cellStyleGAP.setFont(font);

            // 从每一行分录数据组装数据
            int entryEntitySize = entryEntity.size();
            // Data rows start at sheet row 2 because rows 0 and 1 hold the key and title headers;
            // what goes into column j of each data row depends on the key text in header cell j.
            for (int i = 0; i < entryEntitySize; i++) {
                // 获取每一行
                DynamicObject dynamicObject = entryEntity.get(i);
                // 这一行各日期列数量的json
                String dateqtyjson_tag = dynamicObject.getString("dateqtyjson_tag");
                // 对应每个日期的列需要处理
                Map<String, BigDecimal> qtyMap = new HashMap<String, BigDecimal>(10);
                if (StringUtils.isNotBlank(dateqtyjson_tag)) {
                    // Rows without the JSON keep an empty map, so their date cells stay blank.
                    qtyMap = SerializationUtils.fromJsonString(dateqtyjson_tag, Map.class);
                }
                SXSSFRow row = sheet.createRow(i + 2);
                // 这里的列数采用标题的列数
                short lastCellNum = firstRow.getLastCellNum();
                // 循环去赋值
                for (int j = 0; j < lastCellNum; j++) {
                    SXSSFCell headCell = firstRow.getCell(j);
                    String stringCellValue = headCell.getStringCellValue();
                    SXSSFCell cell = row.createCell(j, CellType.STRING);
                    // Branch order matters: id first, then any key containing a dot (basedata),
                    // then keys containing dateqty, then other keys, where a key containing date
                    // is handled as a date before the general value path.
                    if ("id".equals(stringCellValue)) {
                        // id列
                        Object pkValue = dynamicObject.getPkValue();
                        if (pkValue != null) {
                            cell.setCellStyle(idCellStyle);
                            // When the primary key is null, the id cell is created but left empty.
                            cell.setCellValue(String.valueOf(pkValue));
                        }
                    } else if (stringCellValue.indexOf(".") > 0) {
                        // 基础资料列，格式为 字段.number 或 字段.name
                        String[] split = stringCellValue.split("\\.");
                        String fieldKey = split[0];
                        String subKey = split[1];
                        // E.g. header material.number splits into field material and sub key
                        // number, and the cell gets that basedata's number; when the basedata is
                        // null the cell gets an empty string.
                        DynamicObject baseData = (DynamicObject)dynamicObject.get(fieldKey);
                        String cellValue = "";

                        if (baseData != null) {
                            // 操作员，number，是不存在的，没有这个字段，需要特殊处理
                            if ("operator".equals(fieldKey)) {
                                // The operator basedata is read through operatorname and
                                // operatornumber instead of name and number; the cell is written
                                // here and continue skips the generic basedata branch below.
                                if ("name".equals(subKey)) {
                                    cellValue = baseData.get("operatorname").toString();
                                } else if ("number".equals(subKey)) {
                                    cellValue = (String)baseData.get("operatornumber");
                                }

                                cell.setCellValue(cellValue);
                                continue;
                            }

                            if ("name".equals(subKey)) {
                                cellValue = baseData.get("name").toString();
                            } else if ("number".equals(subKey)) {
                                cellValue = (String)baseData.get("number");
                            }
                        }

                        cell.setCellValue(cellValue);
                    } else if (stringCellValue.indexOf("dateqty") != -1) {
                        // 日期项,取第二行的日期
                        SXSSFCell dateCell = secondRow.getCell(j);
                        // The second-row text is the date column key, which is also the key in
                        // this row's quantity JSON. So a dateqty0 header with the label d1 above
                        // it looks up d1 in qtyMap.
                        String dateValue = dateCell.getStringCellValue();
                        Object qty = qtyMap.get(dateValue);
                        if (qty != null) {
                            cell.setCellType(CellType.STRING);
                            // The quantity is parsed from its text into a double; a date column
                            // with no entry in the map stays blank.
                            cell.setCellValue(Double.parseDouble(qty.toString()));
                        }
                    } else {
                        if (stringCellValue.indexOf("date") != -1) {
                            // Any other key containing date is read as a Date and written as
                            // yyyy-MM-dd text; a null date leaves the cell blank, and continue
                            // skips the generic value branch.
                            Date date = dynamicObject.getDate(stringCellValue);
                            if (date != null) {
                                cell.setCellValue(sdf.format(date));
                                cell.setCellType(CellType.STRING);
                            }
                            continue;
                        }
                        IDataEntityProperty property = dataEntityType.findProperty(stringCellValue);
                        // A null value becomes an empty string, so the toString below always has
                        // an object to work on.
                        Object value = dynamicObject.get(stringCellValue) == null ? "" : dynamicObject.get(stringCellValue);
                        // Combo values are stored as item values; they are replaced by the display
                        // name of the matching item, or by an empty string when no item matches.
                        if (property instanceof ComboProp && value instanceof String) {
                            ComboProp comboProp = (ComboProp)property;
                            List<ValueMapItem> comboItems = comboProp.getComboItems();
                            String valueName = "";
                            for (ValueMapItem item : comboItems) {
                                String itemValue = item.getValue();
                                if (itemValue.equals(value)) {
                                    valueName = item.getName().toString();
                                    break;
                                }
                            }
                            value = valueName;
                        }
                        // 把值都赋给单元格
                        cell.setCellValue(value.toString());
                        cell.setCellType(CellType.STRING);
                    }
                }
            }
            this.getView().showProgressLoading(
                new LocaleString(ResManager.loadKDString("正在下载...", "ForecastPlanTplExportPlugin_2", "scmc-pm-forecast")),
                99);
            // 设置列宽度
            setColWidth(sheet);
            // Writes the whole workbook into memory; the bytes are then wrapped in an input stream
            // for the temp file cache.
            sxssfWorkbook.write(outStream);
            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fileNameTemp = this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            // The file name is the form caption, an underscore, the current date string from
            // DateHelper and .xlsx.
            String fileName = fileNameTemp + "_".concat(DateHelper.getCurrentDate().concat(".xlsx"));

            // Stores the file in the temp file cache with 7200 as its timeout argument and returns
            // a URL that the view then downloads.
            String tempUrl = cache.saveAsUrl(fileName, inStream, 7200);
            this.getView().download(tempUrl);
            inStream.close();
        } catch (IOException e) {
            // IO failures are rethrown as a business exception that carries the original message
            // and cause.
            throw new KDBizException(new ErrorCode("", e.getMessage()), e);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 组装第二行的数据<br>
     * 
     * @param sxssfWorkbook
     * @param sheet
     * @param firstRow
     * @param dataEntityType
     * @param dateColumnList
     * @return 第二行
     */
    private SXSSFRow initSecondRow(SXSSFWorkbook sxssfWorkbook, SXSSFSheet sheet, SXSSFRow firstRow,
        MainEntityType dataEntityType, List<String> dateColumnList) {
        SXSSFRow secondRow = sheet.createRow(1);
        // Freezes the two header rows (row 0 is hidden by its zero height) so the titles stay
        // visible while scrolling the data.
        sheet.createFreezePane(0, 2);

        // 第二行标题的单元格样式
        CellStyle titleStyle = sxssfWorkbook.createCellStyle();

        // 第二行标题的字体及背景色样式
        CellStyle mustInputStyle = getMustInputStyle(sxssfWorkbook);

        // 背景色
        titleStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 文本默认不锁定
        titleStyle.setLocked(false);
        // 第一行标题的列数
        short lastCellNum = firstRow.getLastCellNum();
        // A 1-based counter into dateColumnList; each dateqty header takes the next date. This
        // lines up because initHeadRow emits dateqty0, dateqty1 and so on in list order.
        int dateIndex = 1;
        // 必填列的字段 fieldKey
        List<String> mustInPutFieldKey = getMustInPutFieldKey();
        for (int i = 0; i < lastCellNum; i++) {
            SXSSFCell cell = firstRow.getCell(i);
            String stringCellValue = cell.getStringCellValue();
            if (stringCellValue.indexOf(".") > 0) {
                // 基础资料列，格式为 字段.number 或 字段.name
                String[] split = stringCellValue.split("\\.");
                // The property found by the key before the dot supplies the display name for both
                // the number and the name title.
                IDataEntityProperty property = dataEntityType.findProperty(split[0]);
                SXSSFCell createCell = secondRow.createCell(i, CellType.STRING);
                createCell.setCellStyle(titleStyle);
                String showName = split[1];
                if ("number".equals(showName)) {
                    // The number title is the localized number caption formatted with the
                    // property's display name. It gets an asterisk and the red style when the
                    // property name is in the page-cached list of required fields; name titles
                    // never get that marking.
                    showName = String.format(
                        ResManager.loadKDString("%1$s.编码", "ForecastPlanTplExportPlugin_9", "scmc-pm-forecast"),
                        property.getDisplayName().getLocaleValue());
                    if (mustInPutFieldKey.contains(property.getName())) {
                        showName = "*" + showName;
                        // 必填单元格处理
                        createCell.setCellStyle(mustInputStyle);
                    }
                } else if ("name".equals(showName)) {
                    showName = String.format(
                        ResManager.loadKDString("%1$s.名称", "ForecastPlanTplExportPlugin_8", "scmc-pm-forecast"),
                        property.getDisplayName().getLocaleValue());
                }
                createCell.setCellValue(showName);
            } else if (stringCellValue.indexOf("dateqty") != -1) {
                // 日期项,显示为日期
                String dateColumn = dateColumnList.get(dateIndex++ - 1);
                SXSSFCell createCell = secondRow.createCell(i, CellType.STRING);
                // Every date column title uses the red style, but without an asterisk.
                createCell.setCellStyle(mustInputStyle);
                createCell.setCellValue(dateColumn);
            } else if ("id".equals(stringCellValue)) {
                // id项,显示为内码
                SXSSFCell createCell = secondRow.createCell(i, CellType.STRING);
                createCell.setCellStyle(titleStyle);
                createCell.setCellValue(
                    ResManager.loadKDString("内码", "ForecastPlanTplExportPlugin_5", "scmc-pm-forecast"));
            } else {
                // 其他项 ,显示为数据实体属性的字段显示名称
                IDataEntityProperty property = dataEntityType.findProperty(stringCellValue);
                // When the key has no property in the main entity type, no title cell is created
                // in that column.
                if (property != null) {
                    SXSSFCell createCell = secondRow.createCell(i, CellType.STRING);
                    createCell.setCellStyle(titleStyle);
                    createCell.setCellValue(property.getDisplayName().toString());
                }
            }
        }
        return secondRow;
    }

    /**
     * 组装第一行的数据<br>
     * 
     * @param sxssfWorkbook
     * @param sheet
     * @param properties
     * @param dateColumnList
     * @param keys
     */
    private SXSSFRow initHeadRow(SXSSFWorkbook sxssfWorkbook, SXSSFSheet sheet, DataEntityPropertyCollection properties,
        List<String> dateColumnList, List<Control> keys) {
        // Row 0 holds raw field keys, which export and initSecondRow read back to decide how each
        // column is handled; its height is zero and its cells are locked.
        SXSSFRow headRow = sheet.createRow(0);
        // 隐藏标头
        headRow.setHeight(Short.parseShort("0"));
        // 定义样式
        CellStyle keyStyle = sxssfWorkbook.createCellStyle();
        // 设置为白色背景色
        keyStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        keyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 设置锁定
        keyStyle.setLocked(true);
        // id
        SXSSFCell idCell = headRow.createCell(0, CellType.STRING);
        idCell.setCellStyle(keyStyle);
        idCell.setCellValue("id");

        // Column 0 is always id, so field columns start at 1.
        int cellIndex = 1;
        // E.g. keys [material (basedata), remark, d1] with dates [d1, d2] give id,
        // material.number, material.name, remark, dateqty0, dateqty1. Date fields are skipped here
        // and appended at the end as numbered dateqty columns.
        for (int i = 0; i < keys.size();) {
            Control control = keys.get(i);
            // 获取关联的字段
            String key = control.getKey();
            // 获取字段信息
            IDataEntityProperty property = properties.get(key);
            SXSSFCell createCell = null;
            // 基础资料的创建两列
            if (property instanceof BasedataProp) {
                // 编码填写
                createCell = headRow.createCell(cellIndex++, CellType.STRING);
                String strnumber = property.getName() + ".number";
                createCell.setCellStyle(keyStyle);
                createCell.setCellValue(strnumber);
                // 名称填写
                createCell = headRow.createCell(cellIndex++, CellType.STRING);
                String strName = property.getName() + ".name";
                createCell.setCellStyle(keyStyle);
                createCell.setCellValue(strName);
            } else {
                // 跳过日期列，日期列在后面统一添加
                if (dateColumnList.contains(key)) {
                    i++;
                    continue;
                }
                createCell = headRow.createCell(cellIndex++, CellType.STRING);
                createCell.setCellStyle(keyStyle);
                createCell.setCellValue(property.getName());
            }
            // Both branches advance i exactly once per control, so every grid key is visited once.
            i++;
        }
        // 新增日期项列
        for (int i = 0; i < dateColumnList.size(); i++) {
            SXSSFCell createCell = headRow.createCell(cellIndex++, CellType.STRING);
            createCell.setCellStyle(keyStyle);
            // The names are positional (dateqty plus the list index), not the date key; the actual
            // date is attached as text in the second row.
            createCell.setCellValue("dateqty" + i);
        }
        return headRow;
    }

    /**
     * 必填项输入的样式
     * 
     * @param sxssfWorkbook
     * @return 必填项样式
     */
    private CellStyle getMustInputStyle(SXSSFWorkbook sxssfWorkbook) {
        // Red font on grey fill, vertically centred; unlike the title style, it does not clear the
        // locked flag.
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        Font font = sxssfWorkbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        // 设置背景色
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        cellStyle.setFont(font);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * 获取不需要导出的字段列表
     * 
     * @return 不需要导出的字段列表
     */
    private List<String> getNoExportKeys() {
        // Returns a new mutable list filled from the static array on each call, so changes to the
        // list do not alter the array.
        List<String> list = new ArrayList<String>(10);
        Collections.addAll(list, noExportKeys);
        return list;
    }

    /**
     * 根据实体，获取可导出列keys
     * 
     * @param dataEntityType
     * @param keys
     * @return 可导出列keys
     */
    private List<String> getExportKeys(MainEntityType dataEntityType, List<Control> keys) {
        // Keeps a grid key only when the main entity type has a property for it of basedata,
        // quantity, date-time, combo, date or text type, and that property is marked exportable.
        // Keys with no property, or with any other property type, are dropped.
        List<String> exportKeys = new ArrayList<>();
        for (Control control : keys) {
            // 获取key
            String key = control.getKey();
            // 获取实体属性对象
            IDataEntityProperty property = dataEntityType.findProperty(key);
            // The basedata branch has no continue, so the type checks below still run for that
            // property.
            if (property instanceof BasedataProp) {
                // 强转为基础资料属性对象
                BasedataProp fieldProp = (BasedataProp)property;
                // 是否可以导出
                if (fieldProp.isExportable()) {
                    exportKeys.add(key);
                }
            }
            if (property instanceof QtyProp) {
                // 强转为数量属性对象
                QtyProp fieldProp = (QtyProp)property;
                // 是否可以导出
                if (fieldProp.isExportable()) {
                    exportKeys.add(key);
                }
                continue;
            }
            if (property instanceof DateTimeProp) {
                // 强转为日期时间属性对象
                DateTimeProp fieldProp = (DateTimeProp)property;
                // 是否可以导出
                if (fieldProp.isExportable()) {
                    exportKeys.add(key);
                }
                continue;
            }
            if (property instanceof ComboProp) {
                // 强转为下拉列表属性对象
                ComboProp fieldProp = (ComboProp)property;
                // 是否可以导出
                if (fieldProp.isExportable()) {
                    exportKeys.add(key);
                }
                continue;
            }
            if (property instanceof DateProp) {
                // 强转为日期属性对象
                DateProp fieldProp = (DateProp)property;
                // 是否可以导出
                if (fieldProp.isExportable()) {
                    exportKeys.add(key);
                }
                continue;
            }
            if (property instanceof TextProp) {
                // 强转为文本属性对象
                TextProp fieldProp = (TextProp)property;
                // 是否可以导出
                if (fieldProp.isExportable()) {
                    exportKeys.add(key);
                }
            }
        }

        return exportKeys;
    }

    /**
     * 自定义设置列宽度<br>
     * 
     * @param sheet
     */
    protected void setColWidth(SXSSFSheet sheet) {
        // 最大列数
        int maxColumn = sheet.getRow(sheet.getLastRowNum()).getPhysicalNumberOfCells();
        // Width 5111 is in POI's unit of 1/256 of a character, about 20 characters. It is applied
        // to as many columns as the last row has physical cells; with no data rows, the last row
        // is the title row.
        IntStream.range(0, maxColumn).forEach(columnNum -> sheet.setColumnWidth(columnNum, 5111));
    }

    /**
     * 获取必填字段key的列表<br>
     * 
     * @return 必填字段key的列表
     */
    private List<String> getMustInPutFieldKey() {
        List<String> list = new ArrayList<>();
        // Reads the JSON list stored under the page-cache key for required fields; a missing or
        // blank entry yields an empty list, so no number column gets the asterisk.
        String mustInputString = getPageCache().get(CACHE_KEY_MUSTINPUT);
        if (StringUtils.isBlank(mustInputString)) {
            return list;
        }
        list = SerializationUtils.fromJsonString(mustInputString, List.class);
        return list;
    }
}
