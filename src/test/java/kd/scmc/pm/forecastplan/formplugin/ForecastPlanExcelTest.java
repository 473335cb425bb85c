/*
 * Tests Excel export and import of forecast plan entry rows on the bill form, on the source form
 * and from the bill list. savedBill builds, saves and reopens a one-row bill. Tests then export
 * it, edit the downloaded workbook through ExcelFiles.edit and feed it back through the import
 * dialog with importFile. In the bill export, as the tests read it, row 0 holds field keys, row 1
 * captions and row 2 onward the data. Column 0 holds the entry id, and "0" there marks a row to
 * add. Columns 15, 16 and 17 hold the quantities for 2024-01-01, 01-02 and 01-03.
 */
package kd.scmc.pm.forecastplan.formplugin;

import static kd.scmc.pm.forecastplan.formplugin.ForecastPlanBillFormTest.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.stub.Client;
import kd.bos.stub.Db;
import kd.bos.stub.FormView;
import kd.scmc.pm.ExcelFiles;

/** Exporting forecast plan rows to Excel and importing them back. */
class ForecastPlanExcelTest {
    final Client client = new Client(100000000010L);

    @BeforeAll
    static void seed() {
        new Client(100000000010L).load("forecast-base.sql");
    }

    /** A saved bill of the given form with one MAT01 row: 5 on 2024-01-02. */
    FormView savedBill(String formId) {
        FormView view = client.openNew(formId);
        client.setValue(view, "org", 100000000001L);
        client.setValue(view, "planstartdate", "2024-01-01");
        client.invoke(view, "newentry");
        client.setValue(view, "material", 100000000201L, 0);
        // Supplier is set only when the form's entity has that property, so the same helper also
        // serves the source form.
        if (view.getModel().getDataEntityType().findProperty("supplier") != null) {
            client.setValue(view, "supplier", 100000000301L, 0);
        }
        client.setValue(view, "2024-01-02", 5, 0);
        client.invoke(view, "save");
        return client.open(formId, view.getModel().getDataEntity().getPkValue());
    }

    /** Row r of the sheet as a copy of row 2 (the first data row) with id 0 and material MAT02. */
    static void addRow(Sheet sheet, int r, String material, Object qty) {
        Row from = sheet.getRow(2);
        Row row = sheet.createRow(r);
        for (int i = 0; i < from.getLastCellNum(); i++) {
            // Each cell is copied as its formatted text, and a missing cell becomes an empty
            // string, so every column exists on the new row.
            row.createCell(i).setCellValue(from.getCell(i) == null ? "" : new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(from.getCell(i)));
        }
        row.getCell(0).setCellValue("0");
        row.getCell(2).setCellValue(material);
        // Column 16 is the 2024-01-02 quantity; the value goes in as text, which lets a test put
        // in a non-number.
        row.getCell(16).setCellValue(qty.toString());
    }

    FormView importFile(FormView bill, Path file) {
        client.invoke(bill, "importentry");
        // The import opens a child dialog, and the newest one is the last child.
        List<FormView> dialogs = bill.children();
        FormView dialog = dialogs.get(dialogs.size() - 1);
        client.upload(dialog, "attachmentpanelap", file);
        client.click(dialog, "btn_ok");
        return dialog;
    }

    static BigDecimal qty(IDataModel model, String date, int row) {
        return ((BigDecimal) model.getValue(date, row)).stripTrailingZeros();
    }

    @Test
    void exportEntryWritesKeysCaptionsAndOneRowPerDemandRow() throws Exception {
        FormView bill = savedBill("pm_forecastplanbill");
        // The temp file count is taken before the export so the test can check that the export
        // leaves no extra files.
        long tempFiles = ExcelFiles.poiTempFiles();

        client.invoke(bill, "exportentry");

        assertEquals(tempFiles, ExcelFiles.poiTempFiles());
        Path file = client.lastDownload(bill);
        List<List<String>> rows = ExcelFiles.read(file);
        // Keys, captions and one data row: only the demand row is written, not its child rows.
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("id", "type", "material.number"), rows.get(0).subList(0, 3));
        // Column 15 holds the key dateqty0, the caption 2024-01-01 and a zero quantity.
        assertEquals(Arrays.asList("dateqty0", "2024-01-01", "0"), Arrays.asList(rows.get(0).get(15), rows.get(1).get(15), rows.get(2).get(15)));
        assertEquals(Arrays.asList("*物料.编码", "MAT01", "5"), Arrays.asList(rows.get(1).get(2), rows.get(2).get(2), rows.get(2).get(16)));
        assertEquals(String.valueOf(bill.getModel().getValue("entryentity.id", 0)), rows.get(2).get(0));
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            // The key row has zero height, so it is hidden in the sheet.
            assertEquals(0, book.getSheetAt(0).getRow(0).getHeight());
        }

        FormView empty = client.openNew("pm_forecastplanbill");
        // With no scheme, the export is refused with a tip and nothing is downloaded.
        client.setValue(empty, "forecastplanscheme", null);
        client.invoke(empty, "exportentry");
        assertEquals("请填写预测计划方案和计划开始日期，再进行操作。", client.messages(empty, "tip").get(0));
        assertNull(client.lastDownload(empty));
    }

    @Test
    void importedRowsUpdateRowsByIdAndAddNewRowsWithChildren() throws Exception {
        // A disabled material shares MAT02's number; the import takes the enabled one.
        Db.update("insert into t_bd_material (fid, fnumber, fname, fenable, fmasteridid, fbaseunitid) values (100000000209, 'MAT02', '螺母', '0', 100000000209, 100000000102)");
        FormView bill = savedBill("pm_forecastplanbill");
        client.invoke(bill, "exportentry");
        Path edited = ExcelFiles.edit(client.lastDownload(bill), sheet -> {
            // Column 17 sets 9 for 2024-01-03 on the existing row, which is matched by its id.
            sheet.getRow(2).getCell(17).setCellValue(9);
            addRow(sheet, 3, "MAT02", 4);
        });

        FormView dialog = importFile(bill, edited);

        assertTrue(dialog.isClosed());
        IDataModel model = bill.getModel();
        assertEquals("ABCDABCD", types(model));
        assertEquals(new BigDecimal("9"), qty(model, "2024-01-03", 0));
        // The gap on 01-03 runs -(5 + 9) = -14.
        assertEquals(new BigDecimal("-14"), qty(model, "2024-01-03", 3).add(BigDecimal.ZERO));
        // The new row gets the enabled material 100000000202, not the disabled 100000000209.
        assertEquals(100000000202L, ((DynamicObject) model.getValue("material", 4)).getPkValue());
        assertEquals(new BigDecimal("4"), qty(model, "2024-01-02", 4));
        assertEquals(model.getValue("entryentity.id", 4), model.getValue("entrygroupid", 7));
    }

    @Test
    void badCellsAreListedAndNothingIsImported() throws Exception {
        FormView bill = savedBill("pm_forecastplanbill");
        client.invoke(bill, "exportentry");
        Path exported = client.lastDownload(bill);
        // The three bad files hold an unknown material, a non-numeric quantity and a blank
        // supplier in column 6.
        List<Consumer<Sheet>> faults = Arrays.asList(
                sheet -> addRow(sheet, 3, "NOPE", 1),
                sheet -> addRow(sheet, 3, "MAT02", "abc"),
                sheet -> {
                    addRow(sheet, 3, "MAT02", 1);
                    sheet.getRow(3).getCell(6).setCellValue("");
                });
        List<String> expected = Arrays.asList("物料编码为 [NOPE]  不存在或已经被禁用。",
                "数量 字段格式异常  ： abc", "请填写第 4 行 '供应商.编码' 字段。");

        for (int i = 0; i < faults.size(); i++) {
            FormView dialog = importFile(bill, ExcelFiles.edit(exported, faults.get(i)));

            // A rejected file keeps the dialog open, shows exactly one error and leaves the bill
            // at its single group.
            assertFalse(dialog.isClosed());
            assertEquals(expected.get(i), String.join("|", client.messages(dialog, "error")));
            assertEquals("ABCD", types(bill.getModel()));
        }

        // The user removes the rejected file from the last dialog, uploads a good one and presses OK again.
        FormView dialog = bill.children().get(bill.children().size() - 1);
        ((AttachmentPanel) dialog.getControl("attachmentpanelap")).getAttachmentData().clear();
        // The attachment list is cleared first, so only the new file is imported on the second OK.
        client.upload(dialog, "attachmentpanelap", ExcelFiles.edit(exported, sheet -> addRow(sheet, 3, "MAT02", 1)));
        client.click(dialog, "btn_ok");
        assertEquals("ABCDABCD", types(bill.getModel()));

        // A file gone from the temp file cache ends the run with a tip.
        client.invoke(bill, "importentry");
        FormView gone = bill.children().get(bill.children().size() - 1);
        client.upload(gone, "attachmentpanelap", exported);
        java.util.Map<String, Object> file = ((AttachmentPanel) gone.getControl("attachmentpanelap")).getAttachmentData().get(0);
        // Changing the url makes the file unreadable from the cache, so the run stops with a
        // parse-error tip.
        file.put("url", file.get("url") + "0");
        client.click(gone, "btn_ok");
        assertTrue(client.messages(gone, "tip").get(0).startsWith("解析EXCEL文件出错 : "));
    }

    @Test
    void sourceBillImportUpdatesAndAddsRows() throws Exception {
        FormView bill = savedBill("pm_forecastplansrc");
        client.invoke(bill, "exportentry");
        Path edited = ExcelFiles.edit(client.lastDownload(bill), sheet -> {
            // The source form's sheet uses other columns: 10 is edited on the existing row, and
            // the new row puts MAT02 in column 1, 7 in column 13 and "0" in the later columns.
            sheet.getRow(2).getCell(10).setCellValue(9);
            Row row = sheet.createRow(3);
            for (int i = 0; i < sheet.getRow(2).getLastCellNum(); i++) {
                row.createCell(i).setCellValue(i == 0 ? "0" : i == 1 ? "MAT02" : i == 13 ? "7" : i > 11 ? "0" : "");
            }
        });

        importFile(bill, edited);

        IDataModel model = bill.getModel();
        // The source form adds one row per material with no child rows, which gives 2 rows.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals(new BigDecimal("7"), qty(model, "2024-01-02", 1));
    }

    @Test
    void listExportAddsTheDateColumnsOfOneBill() throws Exception {
        FormView bill = savedBill("pm_forecastplanbill");
        FormView list = client.openList("pm_forecastplanbill");
        // Two selected records make the export refuse with a tip.
        client.selectList(list, bill.getModel().getDataEntity().getPkValue(), 1L);
        client.invoke(list, "export");
        assertEquals("请选择一条数据进行导出。", client.messages(list, "tip").get(0));

        client.selectList(list, bill.getModel().getDataEntity().getPkValue());
        client.invoke(list, "export");

        List<List<String>> rows = ExcelFiles.read(client.lastDownload(list));
        List<String> codes = rows.get(1);
        // In the list export, row 1 holds the keys, row 2 the dates, row 3 the demand row's 5 and
        // row 6 its -5 gap.
        int date = codes.indexOf("dateqty1");
        assertEquals("2024-01-02", rows.get(2).get(date));
        assertEquals("5", rows.get(3).get(date));
        assertEquals("-5", rows.get(6).get(date));
    }
}
