/*
 * Drives the pm_supplydemandadjust form through the stub Client against seeded data. Base data is
 * loaded once per class, while the result rows are reloaded before every test, so edits, updates
 * and imports in one test never reach another. Query results, lists and the import panel appear as
 * the form's newest child view, which grid returns. Written quantities are checked by reloading
 * bill 100000000901 from the database.
 */
package kd.scmc.pm.forecast.formplugin.supplydemand;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Client;
import kd.bos.stub.Db;
import kd.bos.stub.FormView;
import kd.scmc.pm.ExcelFiles;

/** The supply/demand adjustment of plan MRP10 (three blocks of A/B/C/D rows). */
class SuppDemAdjustTest {
    /**
     * JUnit creates a new instance per test by default, so each test gets its own Client with this
     * ID.
     */
    final Client client = new Client(100000000010L);

    /**
     * Static, so it cannot use the instance client and builds one of its own.
     */
    @BeforeAll
    static void seed() {
        new Client(100000000010L).load("forecast-base.sql").load("supplydemand-base.sql");
    }

    /**
     * Restores the result rows before each test, undoing what the previous test wrote.
     */
    @BeforeEach
    void resultRows() {
        client.load("supplydemand-rows.sql");
    }

    /**
     * compareTo ignores scale, so "18" matches 18.00. A value that is not a BigDecimal fails with
     * ClassCastException.
     */
    static void assertQty(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "got " + actual);
    }

    /** The form opened on MRP10 and queried, with optional filters set first. */
    FormView queried(Object... filters) {
        FormView view = client.openNew("pm_supplydemandadjust");
        for (int i = 0; i < filters.length; i += 2) {
            client.setValue(view, (String) filters[i], filters[i + 1]);
        }
        client.itemClick(view, "toolbarap", "query");
        return view;
    }

    /**
     * Whatever the form opened last: the query grid, the plan-number list, or the import panel.
     */
    static FormView grid(FormView view) {
        List<FormView> children = view.children();
        return children.get(children.size() - 1);
    }

    static String subtypes(IDataModel model) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            sb.append(model.getValue("subtype", i));
        }
        return sb.toString();
    }

    /**
     * Reads through loadSingle rather than the cache, so values written by update or import are
     * seen. Gives null when the entry ID is not in the bill.
     */
    static BigDecimal stored(long entryId, String field) {
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(100000000901L, "pm_splitresult", "id").getDynamicObjectCollection("resultentry")) {
            if (entryId == (Long) row.getPkValue()) {
                return row.getBigDecimal(field);
            }
        }
        return null;
    }

    @Test
    void openingShowsTheDefaultOrgTheNewestPlanAndAnEmptyGrid() {
        FormView view = client.openNew("pm_supplydemandadjust");

        assertEquals(100000000001L, ((DynamicObject) view.getModel().getValue("purorgb")).getPkValue());
        assertEquals(100000000001L, ((DynamicObject) view.getModel().getValue("prodorgb")).getPkValue());
        assertEquals("MRP10", view.getModel().getValue("plancalcnumberb"));
        assertEquals(0, grid(view).getModel().getEntryRowCount("entryentity"));

        // With no org functions no purchasing org qualifies. They are restored right after opening
        // so later tests are unaffected; the error message was already recorded.
        Db.update("update t_org_org set forgfunctions = null");
        FormView withoutOrg = client.openNew("pm_supplydemandadjust");
        Db.update("update t_org_org set forgfunctions = ',02,04,'");
        assertEquals("没有有权限的采购组织。", client.messages(withoutOrg, "error").get(0));
    }

    @Test
    void planNumberButtonListsSplitResultsAndThePickFillsTheField() {
        FormView view = client.openNew("pm_supplydemandadjust");

        client.click(view, "plancalcnumberb");
        FormView list = grid(view);
        assertEquals("pm_splitresult", list.getEntityId());
        // Both split-result bills are offered, in this order, and picking the second fills in its
        // plan number.
        assertEquals(Arrays.asList(100000000901L, 100000000902L), client.listRows(list));
        client.returnFromList(list, 100000000902L);

        assertEquals("MRP11", view.getModel().getValue("plancalcnumberb"));
    }

    @Test
    void queryShowsEachBlockWithItsDayWeekTotalAndWeekColumns() {
        IDataModel model = grid(queried()).getModel();

        // Three suppliers' blocks, each in A, B, C, D order.
        assertEquals("ABCDABCDABCD", subtypes(model));
        // 22 fixed columns, then 28 day columns, 4 weekly totals and 75 week columns. The first
        // date column therefore sits at index 22, the first total at 50 and week1 at 54, matching
        // the export below.
        assertEquals(22 + 28 + 4 + 75, ((kd.bos.form.control.EntryGrid) grid(queried()).getControl("entryentity")).getItems().size());
        assertEquals("2024-01-01", model.getDataEntityType().findProperty("day1").getDisplayName().toString());
        assertEquals("2024-01-29", model.getDataEntityType().findProperty("week1").getDisplayName().toString());
        // The A row and its D row show opposite weekly totals while nothing is supplied or
        // adjusted.
        assertQty("18", model.getValue("countweek1", 0));
        assertQty("-18", model.getValue("countweek1", 3));
        assertQty("20", model.getValue("week1", 0));
        assertEquals("SUP01", ((DynamicObject) model.getValue("supplier", 0)).getString("number"));
        assertEquals("螺丝", model.getValue("materialname", 0));
    }

    @Test
    void materialStatusCollaborationAndGapFiltersNarrowTheRows() {
        // Four rows is one supplier's block, eight is two, and zero is none, so the filters keep
        // or drop whole blocks.
        assertEquals(4, grid(queried("materialb", 100000000202L)).getModel().getEntryRowCount("entryentity"));
        assertEquals(4, grid(queried("supplierstatus", ",A,")).getModel().getEntryRowCount("entryentity"));
        assertEquals(0, grid(queried("buyerstatus", ",A,")).getModel().getEntryRowCount("entryentity"));
        assertEquals(8, grid(queried("issuppcolla", ",true,")).getModel().getEntryRowCount("entryentity"));
        IDataModel gaps = grid(queried("exists_gap", true)).getModel();
        assertEquals(8, gaps.getEntryRowCount("entryentity"));
        assertEquals("SUP01", ((DynamicObject) gaps.getValue("supplier", 0)).getString("number"));
        assertEquals(100000000702L, ((DynamicObject) gaps.getValue("material", 4)).getPkValue());
    }

    @Test
    void editingAnAdjustQuantityRecomputesItsGapRowAtOnce() {
        FormView grid = grid(queried());

        // Sets day1 of row 2, the first block's C row, to 12.
        client.setValue(grid, "day1", 12, 2);

        IDataModel model = grid.getModel();
        // The D row below is recomputed at once, with its later day, weekly-total and week columns
        // following, and the edited row becomes the selection.
        assertQty("2", model.getValue("day1", 3));
        assertQty("-3", model.getValue("day2", 3));
        assertQty("-6", model.getValue("countweek1", 3));
        assertQty("-26", model.getValue("week1", 3));
        assertArrayEquals(new int[]{2}, (int[]) client.controlState(grid, "entryentity").get("selectRows"));

        // The A row refuses edits and is disabled. A negative adjustment is rejected too, leaving
        // the earlier 12 in place.
        assertThrows(IllegalArgumentException.class, () -> client.setValue(grid, "day1", 5, 0));
        assertThrows(IllegalArgumentException.class, () -> client.setValue(grid, "day1", -3, 2));
        assertQty("12", model.getValue("day1", 2));
        assertFalse(client.isEnabled(grid, "day1", 0));
    }

    @Test
    void selectAllAndClearSelection() {
        FormView view = queried();

        client.itemClick(view, "toolbarap", "selectall");
        // All twelve rows are selected; clearing removes the selection state entirely instead of
        // leaving an empty array.
        assertEquals(12, ((int[]) client.controlState(grid(view), "entryentity").get("selectRows")).length);
        client.itemClick(view, "toolbarap", "cancalselect");
        assertNull(client.controlState(grid(view), "entryentity").get("selectRows"));
    }

    @Test
    void updateWritesTheSelectedBlocksAdjustRowsGapsAndBuyerStatus() {
        FormView view = queried();
        // Updating with nothing selected only shows a tip.
        client.itemClick(view, "toolbarap", "update");
        assertEquals("请选择需要调整的行。", client.messages(view, "tip").get(0));

        // Editing row 10, the third block's C row, selects it, so the update writes that block:
        // the adjust value and the D row's recomputed week values.
        client.setValue(grid(view), "day2", 9, 10);
        client.itemClick(view, "toolbarap", "update");

        assertEquals("保存成功。", client.messages(view, "message").get(0));
        assertQty("9", stored(100000000933L, "day2"));
        assertQty("9", stored(100000000934L, "week1"));
        assertQty("2", stored(100000000934L, "week75"));
        // Only the updated block's operate status changes; the first block keeps its status.
        assertEquals("A", grid(view).getModel().getValue("operatestatus", 8));
        assertEquals("B", grid(view).getModel().getValue("operatestatus", 0));
    }

    @Test
    void exportWritesTheSelectedBlocksOrEverything() throws Exception {
        FormView empty = client.openNew("pm_supplydemandadjust");
        // Exporting before any query only shows a tip.
        client.itemClick(empty, "toolbarap", "export");
        assertEquals("请先查询数据。", client.messages(empty, "tip").get(0));

        FormView view = queried();
        // Selecting one row exports that row's whole block: the header plus four rows.
        client.selectRows(grid(view), "entryentity", 5);
        long tempFiles = ExcelFiles.poiTempFiles();
        client.itemClick(view, "toolbarap", "export");
        // The POI temp-file count is unchanged, so export leaves no files in the temp folder.
        assertEquals(tempFiles, ExcelFiles.poiTempFiles());

        List<List<String>> rows = ExcelFiles.read(client.lastDownload(view));
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList("物料编码", "单据编号", "Plan Id", "供应商编码", "类型", "分录ID", "2024-01-01", "第1周合计", "2024-01-29"),
                Arrays.asList(rows.get(0).get(0), rows.get(0).get(3), rows.get(0).get(4), rows.get(0).get(6), rows.get(0).get(13),
                        rows.get(0).get(15), rows.get(0).get(22), rows.get(0).get(50), rows.get(0).get(54)));
        // Sheet row 3 is the second block's C row; its entry ID and day1 quantity come out as
        // plain text.
        assertEquals(Arrays.asList("MAT01", "SUP02", "采购员调整", "100000000923", "4"),
                Arrays.asList(rows.get(3).get(0), rows.get(3).get(6), rows.get(3).get(13), rows.get(3).get(15), rows.get(3).get(22)));
    }

    @Test
    void importedAdjustRowsAreWrittenWithTheirGapsAndBuyerStatus() throws Exception {
        FormView view = queried();
        client.itemClick(view, "toolbarap", "export");
        // Sheet row 3 is the first block's C row, and cell 23 is its day2.
        Path edited = ExcelFiles.edit(client.lastDownload(view), sheet -> sheet.getRow(3).getCell(23).setCellValue(6));

        client.itemClick(view, "toolbarap", "import");
        FormView panel = grid(view);
        client.upload(panel, "attachmentpanel", edited);
        client.click(panel, "ok");

        assertTrue(panel.isClosed());
        // All twelve exported rows are processed, and the edited adjustment and its recomputed gap
        // are stored.
        assertEquals("引入完成，共 12 行，成功处理 12 行。", client.messages(view, "success").get(0));
        assertQty("6", stored(100000000913L, "day2"));
        assertQty("-9", stored(100000000914L, "day2"));
        assertEquals("A", grid(view).getModel().getValue("operatestatus", 11));
    }

    @Test
    void aBrokenImportOffersItsErrorListForDownload() throws Exception {
        FormView view = queried();
        client.itemClick(view, "toolbarap", "export");
        // Sheet row 3 gets a negative day1 and a decimal day2. Sheet row 7, the second block's C
        // row, has its type cell recreated with a leading space and is given a negative day1.
        Path broken = ExcelFiles.edit(client.lastDownload(view), sheet -> {
            sheet.getRow(3).getCell(22).setCellValue(-1);
            sheet.getRow(3).getCell(23).setCellValue(1.5);
            sheet.getRow(7).createCell(13).setCellValue(" 采购员调整");
            sheet.getRow(7).getCell(22).setCellValue(-2);
        });

        client.itemClick(view, "toolbarap", "import");
        FormView panel = grid(view);
        client.upload(panel, "attachmentpanel", broken);
        // Counted after the upload so that only files left by the import itself would show.
        long tempFiles = ExcelFiles.poiTempFiles();
        client.click(panel, "ok");
        assertEquals(tempFiles, ExcelFiles.poiTempFiles());
        assertEquals("导入失败，点击查看详情查询错误日志", client.messages(panel, "tip").get(0));
        assertFalse(client.isVisible(panel, "ok"));
        client.click(panel, "view");

        List<List<String>> errors = ExcelFiles.read(client.lastDownload(panel));
        // Errors give 1-based row and column numbers, so sheet row 3, cell 22 is reported as row
        // 4, column 23.
        assertEquals("第 4 行 23 列不能为负数，不允许调整导入excel模板。", errors.get(1).get(0));
        assertEquals("第 4行 24 列不能为小数，不允许调整导入excel模板。", errors.get(2).get(0));
        assertEquals("第 8 行 23 列不能为负数，不允许调整导入excel模板。", errors.get(3).get(0));
        // A file with errors stores nothing, not even its valid rows.
        assertQty("0", stored(100000000913L, "day1"));
    }
}
