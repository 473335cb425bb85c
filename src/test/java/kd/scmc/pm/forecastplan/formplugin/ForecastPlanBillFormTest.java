/*
 * Drives the forecast plan bill form through the stub client as a user would: it sets fields,
 * invokes operations, answers confirms and reads tips. Each entry group, as the tests check it, is
 * a demand row of type A followed by rows B, C and D whose entrygroupid holds the parent's entry
 * id. The date columns come from the plan scheme and start date; their keys are date strings, they
 * serve as field keys in the model, and they are stored as a JSON array in datecolumnjson_tag.
 * newBill is the usual starting point, and the static helpers id, types and assertQty turn model
 * values into forms that are easy to compare.
 */
package kd.scmc.pm.forecastplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Client;
import kd.bos.stub.FormView;

/** The forecast plan bill form, driven through the client as a user would. */
class ForecastPlanBillFormTest {
    /**
     * Primary keys of rows seeded by forecast-base.sql, used as field values and as expected ids.
     */
    static final long ORG = 100000000001L;
    static final long MAT1 = 100000000201L;
    static final long MAT2 = 100000000202L;
    static final long PCS = 100000000101L;
    static final long BOX = 100000000102L;
    static final long SUP1 = 100000000301L;
    static final long GAP_SCHEME = 100000000401L;
    static final long MONTH_SCHEME = 100000000402L;
    static final long OP01 = 100000000511L;
    static final long CG01 = 100000000501L;
    /**
     * Date column keys that the default gap scheme gives for a 2024-01-01 start; they are also the
     * field keys of the quantity cells.
     */
    static final List<String> GAP_DATES = Arrays.asList("2024-01-01", "2024-01-02", "2024-01-03", "2024-01-04", "2024-01-11");

    /**
     * An instance field, and JUnit builds a new instance for each test method by default, so each
     * test gets its own client.
     */
    final Client client = new Client(100000000010L);

    @BeforeAll
    static void seed() {
        // Uses a separate client because the instance field cannot be reached from a static
        // @BeforeAll method.
        new Client(100000000010L).load("forecast-base.sql");
    }

    /** A new bill with org and start date: the default scheme gives the five gap-scheme columns. */
    FormView newBill() {
        FormView view = client.openNew("pm_forecastplanbill");
        client.setValue(view, "org", ORG);
        client.setValue(view, "planstartdate", "2024-01-01");
        return view;
    }

    static Object id(IDataModel model, String key, int row) {
        // A row of -1 reads a head field. Base-data fields come back as DynamicObject and are
        // reduced to their primary key, so they compare with the long constants.
        Object v = model.getValue(key, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    static String types(IDataModel model) {
        StringBuilder sb = new StringBuilder();
        // Joins the type of every entry row, e.g. "ABCD" for one group and "ABCDABCD" for two.
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            sb.append(model.getValue("type", i));
        }
        return sb.toString();
    }

    static void assertQty(String expected, Object actual) {
        // compareTo ignores scale, so "0" matches 0.0000. A non-BigDecimal value throws
        // ClassCastException, and a null value throws NullPointerException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "got " + actual);
    }

    @Test
    @SuppressWarnings("unchecked")
    void newBillGetsTheDefaultSchemeAndTheDateColumnsOfItsStartDate() {
        FormView view = newBill();

        IDataModel model = view.getModel();
        assertEquals(GAP_SCHEME, id(model, "forecastplanscheme", -1));
        // The scheme's date keys in column order, stored as a JSON string.
        assertEquals("[\"2024-01-01\",\"2024-01-02\",\"2024-01-03\",\"2024-01-04\",\"2024-01-11\"]", model.getValue("datecolumnjson_tag"));
        List<Object[]> calls = client.clientCalls(view);
        // The last recorded client call is the grid rebuild, and its first argument is a map that
        // holds the column list.
        Object[] call = calls.get(calls.size() - 1);
        assertEquals("createGridColumns", call[1]);
        List<Map<String, Object>> columns = (List<Map<String, Object>>) ((Map<String, Object>) ((Object[]) call[2])[0]).get("columns");
        // The date columns are the last five grid columns.
        assertEquals(GAP_DATES, columns.subList(columns.size() - 5, columns.size()).stream().map(c -> c.get("key")).collect(java.util.stream.Collectors.toList()));
        client.invoke(view, "newentry");
        // A date cell on a new row reads as zero, not null.
        assertQty("0", model.getValue("2024-01-11", 0));
    }

    @Test
    void changingSchemeOrDateAsksFirstAndNoRestoresTheOldValue() {
        FormView view = newBill();
        client.invoke(view, "newentry");

        // Changing the scheme asks for confirmation first; answering no restores the gap scheme
        // and keeps the four rows.
        client.setValue(view, "forecastplanscheme", MONTH_SCHEME);
        assertEquals("预测计划方案切换，将清除单据信息，是否确认切换", client.messages(view, "confirm").get(0));
        client.confirm(view, false);
        assertEquals(GAP_SCHEME, id(view.getModel(), "forecastplanscheme", -1));
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));

        client.setValue(view, "planstartdate", "2024-03-01");
        client.confirm(view, false);
        // Refusing the date change puts back the original start date.
        assertEquals("2024-01-01 00:00:00", view.getModel().getDataEntity().getString("planstartdate"));

        client.setValue(view, "forecastplanscheme", MONTH_SCHEME);
        client.confirm(view, true);
        // After a confirmed switch, the month scheme gives two month columns and the entries are
        // cleared.
        assertEquals("[\"2024-01-01\",\"2024-02-01\"]", view.getModel().getValue("datecolumnjson_tag"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        client.invoke(view, "newentry");
        // Under this scheme a new entry adds only A, B and C rows, with no D row.
        assertEquals("ABC", types(view.getModel()));
    }

    @Test
    void materialSetsItsBaseUnitAndOperatorSetsItsGroup() {
        FormView view = newBill();
        client.invoke(view, "newentry");

        client.setValue(view, "material", MAT2, 0);
        // Clearing the operator leaves operatorgroup empty; the material change has already set
        // the unit.
        client.setValue(view, "operator", null, 0);
        assertEquals(BOX, id(view.getModel(), "unit", 0));
        assertNull(view.getModel().getValue("operatorgroup", 0));
        client.setValue(view, "operator", OP01, 0);
        assertEquals(CG01, id(view.getModel(), "operatorgroup", 0));
    }

    @Test
    void pickersOfferOnlyValidPurchaseOperatorsAndTheMaterialsUnits() {
        FormView view = newBill();
        client.invoke(view, "newentry");

        // f7 returns the ids the picker would offer, or null when it refuses and shows a tip
        // instead.
        assertEquals(Collections.singletonList(OP01), client.f7(view, "operator", 0));
        assertNull(client.f7(view, "unit", 0));
        assertEquals("请先选择物料编码。", client.messages(view, "tip").get(0));
        client.setValue(view, "material", MAT1, 0);
        assertEquals(Arrays.asList(PCS, BOX), client.f7(view, "unit", 0));
        // Picking an operator outside the offered list throws.
        assertThrows(IllegalArgumentException.class, () -> client.pick(view, "operator", 0, 100000000521L));

        // With no org, the operator picker refuses and adds the second tip.
        client.setValue(view, "org", null);
        assertNull(client.f7(view, "operator", 0));
        assertEquals("请先选择采购组织。", client.messages(view, "tip").get(1));
    }

    @Test
    void newEntryAddsADemandRowWithTheUsersOperatorAndItsChildRows() {
        FormView view = newBill();

        client.invoke(view, "newentry");

        IDataModel model = view.getModel();
        assertEquals("ABCD", types(model));
        for (int i = 0; i < 4; i++) {
            // Every row of the new group gets the current user's operator.
            assertEquals(OP01, id(model, "operator", i));
        }
        // Row 3, the D row, points back to the parent's entry id.
        assertEquals(id(model, "entryentity.id", 0), model.getValue("entrygroupid", 3));
    }

    @Test
    void newEntryWithoutSchemeOrStartDateIsRefused() {
        FormView view = client.openNew("pm_forecastplanbill");

        client.invoke(view, "newentry");

        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("请填写预测计划方案和计划开始日期，再进行操作。", client.messages(view, "tip").get(0));
    }

    @Test
    void pickingSeveralMaterialsAddsAParentRowWithChildrenForEach() {
        FormView view = newBill();
        client.invoke(view, "newentry");

        // Picking two materials on row 0 gives MAT1 to row 0 and adds a new group at rows 4 to 7
        // for MAT2.
        client.pick(view, "material", 0, MAT1, MAT2);

        IDataModel model = view.getModel();
        assertEquals("ABCDABCD", types(model));
        assertEquals(MAT2, id(model, "material", 4));
        assertEquals(id(model, "entryentity.id", 4), model.getValue("entrygroupid", 7));
        assertEquals(id(model, "entryentity.id", 0), model.getValue("entrygroupid", 1));

        // Three picks: each group follows the one before it, numbered without gaps.
        FormView three = newBill();
        client.invoke(three, "newentry");
        client.pick(three, "material", 0, MAT1, MAT2, MAT1);
        StringBuilder seqs = new StringBuilder();
        for (int i = 0; i < three.getModel().getEntryRowCount("entryentity"); i++) {
            seqs.append(three.getModel().getValue("seq", i)).append(' ');
        }
        assertEquals("ABCDABCDABCD", types(three.getModel()));
        // seq runs 1 to 12 with no gaps, so each new group is numbered after the one before it.
        assertEquals("1 2 3 4 5 6 7 8 9 10 11 12 ", seqs.toString());
    }

    @Test
    void editingDemandOrAdjustQuantitiesRecomputesTheRunningGap() {
        FormView view = newBill();
        client.invoke(view, "newentry");

        // Row 0 is the demand row and row 2 the adjust row. The D row's gap runs across the dates:
        // -10 on 01-01; -10 - 5 + 12 = -3 on 01-02; and still -3 on 01-11.
        client.setValue(view, "2024-01-01", 10, 0);
        client.setValue(view, "2024-01-02", 5, 0);
        client.setValue(view, "2024-01-02", 12, 2);

        IDataModel model = view.getModel();
        assertQty("-10", model.getValue("2024-01-01", 3));
        assertQty("-3", model.getValue("2024-01-02", 3));
        assertQty("-3", model.getValue("2024-01-11", 3));

        // With the 10 cleared, the gap on 01-11 becomes -5 + 12 = 7.
        client.setValue(view, "2024-01-01", null, 0);
        assertQty("7", model.getValue("2024-01-11", 3));
    }

    @Test
    void parentFieldsAreCopiedToTheChildRows() {
        FormView view = newBill();
        client.invoke(view, "newentry");

        // Setting material, supplier and comment on the parent copies them to rows 1 to 3,
        // together with the unit that the material set.
        client.setValue(view, "material", MAT1, 0);
        client.setValue(view, "supplier", SUP1, 0);
        client.setValue(view, "entrycomment", "urgent", 0);

        IDataModel model = view.getModel();
        for (int i = 1; i < 4; i++) {
            assertEquals(MAT1, id(model, "material", i));
            assertEquals(PCS, id(model, "unit", i));
            assertEquals(SUP1, id(model, "supplier", i));
            assertEquals("urgent", model.getValue("entrycomment", i));
        }
    }

    @Test
    void deleteEntryTakesOnlyWholeUnpublishedGroups() {
        FormView view = newBill();
        client.invoke(view, "newentry");
        client.invoke(view, "newentry");

        // Rows 0 and 1 are only part of a group, so the delete is refused.
        client.selectRows(view, "entryentity", 0, 1);
        client.invoke(view, "deleteentry");
        assertEquals("请勾选父行以及所有的子行，进行删除。", client.messages(view, "tip").get(0));
        // Row 5 lies in the second group; once it is published, even the whole group selected is
        // refused and all 8 rows stay.
        client.setValue(view, "publishstatus", "B", 5);
        client.selectRows(view, "entryentity", 4, 5, 6, 7);
        client.invoke(view, "deleteentry");
        assertEquals("只能删除未发布状态的数据。", client.messages(view, "tip").get(1));
        assertEquals(8, view.getModel().getEntryRowCount("entryentity"));

        // Deleting the whole first group leaves the second one, whose published row is now at
        // index 1.
        client.selectRows(view, "entryentity", 0, 1, 2, 3);
        client.invoke(view, "deleteentry");
        assertEquals("ABCD", types(view.getModel()));
        assertEquals("B", view.getModel().getValue("publishstatus", 1));
    }

    @Test
    void savedQuantitiesComeBackInTheSameDateColumns() {
        FormView view = newBill();
        client.invoke(view, "newentry");
        client.setValue(view, "material", MAT1, 0);
        client.setValue(view, "2024-01-03", 8, 0);
        client.setValue(view, "2024-01-11", 2, 0);

        client.invoke(view, "save");

        Object pk = view.getModel().getDataEntity().getPkValue();
        FormView reopened = client.open("pm_forecastplanbill", pk);
        IDataModel model = reopened.getModel();
        assertEquals(view.getModel().getValue("datecolumnjson_tag"), model.getValue("datecolumnjson_tag"));
        assertQty("8", model.getValue("2024-01-03", 0));
        assertQty("2", model.getValue("2024-01-11", 0));
        // The gap on 01-11 is -(8 + 2) = -10 after reopening.
        assertQty("-10", model.getValue("2024-01-11", 3));
        // Loading the saved bill must not mark the model as changed.
        assertFalse(model.getDataChanged());
    }

    @Test
    void dateCellsAreEditableOnDemandRowsThenOnAdjustRowsOnceAudited() {
        FormView view = newBill();
        client.invoke(view, "newentry");
        client.setValue(view, "material", MAT1, 0);
        client.invoke(view, "save");
        FormView saved = client.open("pm_forecastplanbill", view.getModel().getDataEntity().getPkValue());
        // Before audit, dates are editable on the demand row only, not on the adjust row.
        assertTrue(client.isEnabled(saved, "2024-01-02", 0));
        assertFalse(client.isEnabled(saved, "2024-01-02", 2));

        client.invoke(saved, "audit");
        // Audit sets billstatus to C and moves editing to the adjust row.
        assertEquals("C", saved.getModel().getValue("billstatus"));
        assertFalse(client.isEnabled(saved, "2024-01-02", 0));
        assertTrue(client.isEnabled(saved, "2024-01-02", 2));

        // Unaudit moves editing back to the demand row.
        client.invoke(saved, "unaudit");
        assertTrue(client.isEnabled(saved, "2024-01-02", 0));
        assertFalse(client.isEnabled(saved, "2024-01-02", 2));
    }
}
