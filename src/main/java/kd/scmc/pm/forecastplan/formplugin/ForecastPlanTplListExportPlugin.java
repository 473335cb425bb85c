/*
 * Extends a list export so that one forecast plan bill's exported workbook gains a column per
 * planned date, filled with each entry's quantity. beforeDoOperation lets the export run only when
 * exactly one list row is selected. afterQueryOfExport records the queried bill ids and entity
 * name in the page cache. afterExportFile reads them back, reloads the bills' date fields and
 * rewrites the exported file in place. The helpers rely on the sheet holding field codes in row
 * index 2, header names in row index 3 and data from row index 4.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 物料需求预测模板列表插件
 *
 */
public class ForecastPlanTplListExportPlugin extends AbstractListPlugin {

    /**
     * Operation key, compared case-insensitively against the operation being run.
     */
    private static final String OPKEY_EXPORT = "export";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the export operation is restricted: zero or several selected rows cancel it with a
        // tip, so the export runs only with a single row selected.
        if (OPKEY_EXPORT.equalsIgnoreCase(operateKey)) {
            BillList control = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = control.getSelectedRows();
            if (selectedRows.isEmpty() || selectedRows.size() > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行导出。",
                        "ForecastPlanTplListExportPlugin_0", "scmc-pm-forecast", new Object[0]));
                return;
            }
        }
    }

    /**
     * Runs after the export query. The page cache written here is the only link to
     * afterExportFile, which needs the ids to reload the same bills. The entity name is taken from
     * the first bill only.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent event) {
        DynamicObject[] bills = event.getQueryValues();// 过滤后的单据
        if (bills == null || bills.length == 0) {
            return;
        }

        List<Long> ids = new ArrayList(10);
        String fromId = null;
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            if (fromId == null) {
                fromId = bill.getDataEntityType().getName();
            }

            // The primary key is cast to Long, so the exported entity must use long ids.
            Long pkValue = (Long) bill.getPkValue();
            ids.add(pkValue);
        }

        if (ids.isEmpty() == false) {
            this.getPageCache().put("billid", SerializationUtils.toJsonString(ids));
            this.getPageCache().put("entityId", fromId);
        }
    }

    /**
     * Post-processes the file written by the standard export. Nothing happens if the file is
     * missing or if either cache key is empty.
     */
    public void afterExportFile(ExportFileEvent event) {
        File file = event.getFile();
        if (file == null) {
            return;
        }

        String billid = this.getPageCache().get("billid");
        String entityId = this.getPageCache().get("entityId");
        List<DynamicObject> dy = null;
        if (StringUtils.isNotEmpty(billid) && StringUtils.isNotEmpty(entityId)) {
            List<Long> ids = SerializationUtils.fromJsonString(billid, List.class);
            // Only the header date list fields and the per-entry date quantity fields are loaded;
            // the _tag variants are the ones read later.
            dy = new ArrayList(
                    Arrays.asList(BusinessDataServiceHelper.load(entityId, "datecolumnjson,datecolumnjson_tag,entryentity.dateqtyjson,entryentity.dateqtyjson_tag",
                            new QFilter[]{new QFilter("id", "in", ids)})));
        }


        if (dy == null || dy.isEmpty()) {
            return;
        }

        // The workbook is read fully into memory, modified, then written back to the same path
        // from the in-memory copy.
        try (FileInputStream fis = new FileInputStream(file); XSSFWorkbook oldWb = new XSSFWorkbook(fis)) {
            XSSFSheet oldSheet = oldWb.getSheetAt(0);
            XSSFCellStyle cellStyle = oldWb.createCellStyle();

            // Field codes are read before the date columns are added, so the list covers only the
            // exported fields.
            List<String> attrList = loadExcelAttr(oldSheet);
            // 在excel后添加日期列
            Map<String, Integer> dateNodeMap = appendDateNode2Sheet(oldSheet, cellStyle, dy);
            // 填充数量到日期列中
            writeSheet(oldWb, oldSheet, attrList, dateNodeMap, dy);

            try (FileOutputStream out = new FileOutputStream(file)) {
                oldWb.write(out);
            }
        } catch (Exception ex) {
            // Any I/O, parsing or POI failure is rethrown as a KDException whose error message is
            // the stack trace text.
            throw new KDException(ex,
                    new ErrorCode("ForecastPlanBillLTplistExportPlugin", ExceptionUtils.getExceptionStackTraceMessage(ex)),
                    new Object[0]);
        }

    }

    /**
     * 填充数量到单据的日期列中
     */
    private void writeSheet(XSSFWorkbook oldWb, XSSFSheet oldSheet, List<String> attrList,
                            Map<String, Integer> dateNodeMap, List<DynamicObject> dy) {
        // 数据行从第4行开始
        int rowIndex = 4;
        // 总行数
        int rowCount = oldSheet.getPhysicalNumberOfRows();
        // 历史单据
        List<DynamicObject> bills = dy;

        // One style is created here and shared by every quantity cell written below.
        XSSFCellStyle cellStyle = oldWb.createCellStyle();

        // 重新构造单据
        Map<Long, DynamicObject> entryIdAndEntryInfoMap = rebuildBillInfo(bills);

        // Sheet rows are matched to entries through the entryentity_id code in row 2. Without that
        // code, or without date columns, no quantities are written.
        int entryidIndex = attrList.indexOf("entryentity_id");
        if (entryidIndex == -1 || dateNodeMap == null) {
            return;
        }

        // 隐藏分录id列
        oldSheet.setColumnHidden(entryidIndex, true);

        // 填充数量到日期列中
        for (int i = rowIndex; i < rowCount; i++) {
            // A row index may have no row object in the sheet, hence the null check.
            XSSFRow row = oldSheet.getRow(i);
            XSSFCell entryIdCell = row == null ? null : row.getCell(entryidIndex);
            // A row without an entry id (a bill without entry rows) is skipped. The id is read as
            // a number or as text.
            if (entryIdCell == null || StringUtils.isBlank(entryIdCell.toString())) {
                continue;
            }
            // Numeric cells are truncated to long. Text cells are trimmed and parsed, so
            // non-numeric text throws NumberFormatException and aborts the whole rewrite through
            // the catch in afterExportFile.
            Long entryid = entryIdCell.getCellType() == CellType.NUMERIC ? (long) entryIdCell.getNumericCellValue()
                    : Long.parseLong(entryIdCell.getStringCellValue().trim());
            // Rows whose id matches no loaded entry, or whose entry has no date quantity JSON, are
            // left untouched.
            DynamicObject rowInfo = entryIdAndEntryInfoMap.get(entryid);
            if (rowInfo == null) {
                continue;
            }
            String dateqtyjson_tag = rowInfo.getString("dateqtyjson_tag");
            if (StringUtils.isBlank(dateqtyjson_tag)) {
                continue;
            }
            //  "{\"2023-03-15\":10,\"2023-03-16\":10,\"2023-03-17\":10,\"2023-03-18\":10,\"2023-03-19\":10}"
            Map<String, BigDecimal> map = SerializationUtils.fromJsonString(dateqtyjson_tag, Map.class);
            // Every appended date column gets a cell on this row. The JSON map is keyed by the
            // same strings as the column headers, so a date missing from the map leaves an empty
            // cell.
            for (Map.Entry<String, Integer> entry : dateNodeMap.entrySet()) {
                String dateString = entry.getKey();
                Integer cellIndex = entry.getValue();
                XSSFCell cell = row.createCell(cellIndex, CellType.STRING);
                Object qtyObj = map.get(dateString);
                // Only BigDecimal or Integer quantities are converted; any other number type stays
                // zero. The value is stored as plain text, e.g. 1E+1 becomes "10".
                BigDecimal qty = BigDecimal.ZERO;
                if (qtyObj == null) {
                    continue;
                } else if (qtyObj instanceof BigDecimal) {
                    qty = (BigDecimal) qtyObj;
                } else if (qtyObj instanceof Integer) {
                    qty = new BigDecimal((Integer) qtyObj);
                }
                cell.setCellStyle(cellStyle);
                cell.setCellValue(qty.toPlainString());
            }
        }

    }

    /**
     * 重新构造单据
     */
    private Map<Long, DynamicObject> rebuildBillInfo(List<DynamicObject> bills) {
        // Keys are entry primary keys across all given bills, and a repeated id keeps the last
        // entry seen. Bills without entries add nothing.
        Map<Long, DynamicObject> entryIdAndRowInfoMap = new HashMap(10);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            for (DynamicObject row : entrys) {
                Long pkValue = (Long) row.getPkValue();
                entryIdAndRowInfoMap.put(pkValue, row);
            }
        }
        return entryIdAndRowInfoMap;
    }

    /**
     * 添加日期列
     */
    private Map<String, Integer> appendDateNode2Sheet(Sheet sheet, XSSFCellStyle cellStyle, List<DynamicObject> dy) {
        // Date columns come from the first bill only. A blank list returns null, which makes
        // writeSheet skip filling.
        String datecolumnjson = (String) dy.get(0).get("datecolumnjson_tag");
        if (StringUtils.isBlank(datecolumnjson)) {
            return null;
        }
        // Parses the JSON array by stripping brackets and quotes and splitting on commas, e.g.
        // ["a","b"] gives a and b. Spaces after commas would stay in the strings.
        String[] dateArray = datecolumnjson.replace("[", "").replace("]", "").replaceAll("\"", "").split(",");

        Map<String, Integer> dateNodeMap = new HashMap<>(256);

        Row attrNameRow = sheet.getRow(3);
        Row attrNoRow = sheet.getRow(2);

        // Starting from the physical cell count, the loop steps left until it finds a header cell
        // with text. cellIndex therefore ends on the last non-empty header, and new columns go
        // directly after it.
        int cellIndex = attrNameRow.getPhysicalNumberOfCells();
        Cell cell = null;
        boolean flag = true;
        while (flag) {
            cell = attrNameRow.getCell(--cellIndex);
            flag = StringUtils.isEmpty(getCellString(cell)) ? true : false;
        }
        // The last header's style is reused for every new date header so they look the same.
        CellStyle style = attrNameRow.getCell(cellIndex).getCellStyle();
        attrNameRow.getCell(cellIndex).setCellStyle(style);
        int qtyIndex = 0;
        // Example: if the last header sits at column 5 and two dates are listed, they go to
        // columns 6 and 7 with codes dateqty0 and dateqty1 in row 2. Each column is set to 4096
        // units, which is sixteen characters wide.
        for (String dateStr : dateArray) {
            cellIndex++;
            Cell nameCell = attrNameRow.createCell(cellIndex, CellType.STRING);
            nameCell.setCellValue(dateStr);
            nameCell.setCellStyle(style);
            Cell codeCell = attrNoRow.createCell(cellIndex, CellType.STRING);
            codeCell.setCellStyle(cellStyle);
            codeCell.setCellValue("dateqty" + (qtyIndex++));
            sheet.setColumnWidth(cellIndex, 4096);
            // A repeated date keeps only its last column in the map, though both columns get
            // headers.
            dateNodeMap.put(dateStr, cellIndex);
        }
        return dateNodeMap;
    }

    /**
     * 获取XSSFCell中的字符串
     */
    private String getCellString(Cell xssfCell) {

        if (xssfCell == null) {

            return "";

        }

        //判断是数字类型

        if (xssfCell.getCellType() == CellType.NUMERIC) {

            // Numbers use the default locale's format with commas removed, e.g. 12345.5 gives
            // "12345.5". The default format keeps at most three fraction digits.
            NumberFormat numberFormat = NumberFormat.getInstance();

            double value = xssfCell.getNumericCellValue();

            return numberFormat.format(value).replace(",", "");

        } else if (xssfCell.getCellType() == CellType.BOOLEAN) {//判断是否是布尔类型

            return String.valueOf(xssfCell.getBooleanCellValue());

        }

        // Other cell types, including blank cells, fall through to the string value.
        return xssfCell.getStringCellValue();
    }

    /**
     * 加载excel的属性字段
     */
    private List<String> loadExcelAttr(XSSFSheet sheet) {
        // Collects the non-empty field codes of row 2 in column order; missing and empty cells are
        // skipped.
        List<String> attrList = new ArrayList<>();
        XSSFRow attrCodeRow = sheet.getRow(2);
        // The loop runs up to the count of physical cells, not up to the last column index.
        int attrSize = attrCodeRow.getPhysicalNumberOfCells();
        for (int i = 0; i < attrSize; i++) {
            XSSFCell attrCodeCell = attrCodeRow.getCell(i);
            if (attrCodeCell == null) {
                continue;
            }
            String attrCode = getCellString(attrCodeCell);
            if (StringUtils.isNotEmpty(attrCode)) {
                attrList.add(attrCode);
            }
        }
        return attrList;
    }

}
