/*
 * Covers the split operation on the pm_splitresult list. The class seeds base and split data once
 * and splits SR01 before any test runs. Each test then opens the list, selects bills, invokes
 * split, and reads bills back through the cache. Nothing is reloaded between tests, so every
 * split's results stay in place for the tests that follow.
 */
package kd.scmc.pm.forecast.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Client;
import kd.bos.stub.FormView;
import kd.mmc.mrp.mservice.PurForecastReverseServiceImpl;

/** The split of MRP forecast rows among suppliers, run from the split result list. */
class SplitResultOpTest {
    /**
     * Supplier and bill primary keys from the seeded data.
     */
    static final long SUP1 = 100000000301L;
    static final long SUP2 = 100000000302L;
    static final long SR01 = 100000000801L;
    static final long SR02 = 100000000802L;
    /**
     * Static because the static setup method uses it.
     */
    static final Client client = new Client(100000000010L);

    @BeforeAll
    static void seedAndSplitSr01() {
        client.load("forecast-base.sql").load("split-base.sql");
        split(SR01);
    }

    /**
     * Several bills can be selected and split together. The list view is returned so its messages
     * can be read.
     */
    static FormView split(Object... bills) {
        FormView list = client.openList("pm_splitresult");
        client.selectList(list, bills);
        client.invoke(list, "split");
        return list;
    }

    static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pm_splitresult");
    }

    /**
     * The first entry row with this supplier and subtype, or null when there is none.
     */
    static DynamicObject row(DynamicObject bill, long supplier, String subtype) {
        for (DynamicObject row : bill.getDynamicObjectCollection("resultentry")) {
            if (row.getLong("supplier") == supplier && subtype.equals(row.getString("subtype"))) {
                return row;
            }
        }
        return null;
    }

    /** The row's non-zero quantities, as "day1=50 week1=60". */
    static String qty(DynamicObject row) {
        StringJoiner text = new StringJoiner(" ");
        // Columns 1 to 28 are day1 to day28, and 29 to 103 are week1 to week75.
        for (int i = 1; i <= 103; i++) {
            String key = i <= 28 ? "day" + i : "week" + (i - 28);
            if (row.getBigDecimal(key).signum() != 0) {
                // stripTrailingZeros with toPlainString prints 50.00 as "50".
                text.add(key + "=" + row.getBigDecimal(key).stripTrailingZeros().toPlainString());
            }
        }
        return text.toString();
    }

    @Test
    void splitDividesTheForecastByOrdersHistoryAndQuota() {
        DynamicObject sr01 = bill(SR01);

        // SUP01's open order covers 30 of day 1; SUP01 is 30 short of its 60% in history, so it
        // takes the next 30 too; the rest goes 60/40. MAT03 has neither quota nor order.
        assertEquals("day1=50 day2=34 week1=60", qty(row(sr01, SUP1, "A")));
        assertEquals("day2=16 week1=40", qty(row(sr01, SUP2, "A")));
        // Two suppliers with four rows each.
        assertEquals(8, sr01.getDynamicObjectCollection("resultentry").size());
        assertEquals(1, row(sr01, SUP1, "A").getInt("seq"));
        assertEquals(100000000701L, row(sr01, SUP2, "A").getLong("material"));
        assertEquals("B", row(sr01, SUP2, "A").getString("type"));
        assertEquals("", qty(row(sr01, SUP2, "B")));
        // SUP02 has no supply, so its gap ends at -(16 + 40) = -56.
        assertEquals(new BigDecimal("-56"), row(sr01, SUP2, "D").getBigDecimal("week75"));
        // Only the first MRP row is split, so only it is marked in the MRP and its reverse status
        // is Y.
        assertEquals("共拆分 2 条数据，成功 1 条。", sr01.getString("resulttext"));
        assertNotNull(sr01.getDate("splitdate"));
        assertEquals("B", sr01.getDynamicObjectCollection("mrpentry").get(0).getString("mrp_splitstatus"));
        assertEquals("A", sr01.getDynamicObjectCollection("mrpentry").get(1).getString("mrp_splitstatus"));
        assertEquals("Y", PurForecastReverseServiceImpl.getSplitStatus().get(100000000911L));
    }

    @Test
    void aDeviationEndingOnAColumnsEndLeavesTheNextColumnToTheQuota() {
        split(100000000807L);

        // After the order's 30, SUP01's deviation of 30 takes day1's other 20 and all of day2;
        // week1 goes 60/40.
        assertEquals("day1=50 day2=10 week1=60", qty(row(bill(100000000807L), SUP1, "A")));
        assertEquals("week1=40", qty(row(bill(100000000807L), SUP2, "A")));
    }

    @Test
    void suppliersOfSeveralQuotaEntriesInEffectKeepTheirOwnRows() {
        split(100000000808L);

        // Both quota entries in effect divide day1's 100 as 60 and 40.
        assertEquals("day1=60", qty(row(bill(100000000808L), SUP1, "A")));
        assertEquals("day1=40", qty(row(bill(100000000808L), SUP2, "A")));
    }

    @Test
    void supplierWithoutCollaborationIsRepliedFromItsOpenOrder() {
        DynamicObject sr01 = bill(SR01);

        // SUP01 (no collaboration) delivers 30 on day 3; its adjust row follows and its gap row
        // runs on: -50, -84, -54 ... -54, then -114 from week 1. SUP02 stays unreplied.
        assertEquals("day3=30", qty(row(sr01, SUP1, "B")));
        assertEquals("day3=30", qty(row(sr01, SUP1, "C")));
        DynamicObject gap = row(sr01, SUP1, "D");
        // Day3's supply of 30 lifts -84 to -54, and week1's demand of 60 drops it to -114.
        assertEquals("-50 -84 -54 -54 -114 -114", gap.getBigDecimal("day1").toPlainString() + " " + gap.getString("day2") + " "
                + gap.getString("day3") + " " + gap.getString("day28") + " " + gap.getString("week1") + " " + gap.getString("week75"));
        assertEquals("", qty(row(sr01, SUP2, "C")));
        // Once a supplier has a reply, the bill reaches status D and is flagged as auto-replied.
        assertEquals("D", sr01.getString("splitstatus"));
        assertTrue(sr01.getBoolean("autoreply"));
    }

    @Test
    void aMinimumOrderQuantityGivesTheRestToOneSupplier() {
        split(SR02);

        // SUP02 orders at least 500 of MAT02, more than the 200 to split, so SUP01 takes it all.
        DynamicObject sr02 = bill(SR02);
        // All 200 goes to SUP01.
        assertEquals("day1=100 week2=100", qty(row(sr02, SUP1, "A")));
        // SUP02's rows are still created with zero demand, carrying its minimum order and package
        // quantities.
        assertEquals("", qty(row(sr02, SUP2, "A")));
        assertEquals(new BigDecimal("500"), row(sr02, SUP2, "A").getBigDecimal("minorderbaseqty"));
        assertEquals(new BigDecimal("10"), row(sr02, SUP2, "A").getBigDecimal("minpackageqty"));
        // Split but without any supplier reply, the bill stops at status C.
        assertEquals("C", sr02.getString("splitstatus"));
        assertEquals("共拆分 1 条数据，成功 1 条。", sr02.getString("resulttext"));
    }

    @Test
    void billsWithoutOrgRowsOrStartDateFailAndRowsWithoutMrpIdStopTheSplit() {
        // The validator stops SR06 before splitting, so it keeps status A and never gets a split
        // date.
        FormView list = split(100000000806L);
        assertEquals("拆分结果SR06第1行MRP分录没有MRP分录ID。", client.messages(list, "error").get(0));
        assertEquals("A", bill(100000000806L).getString("splitstatus"));

        split(100000000803L, 100000000804L, 100000000805L);

        // Bills that fail during the split get status B and a split date but no result rows.
        for (long id = 100000000803L; id <= 100000000805L; id++) {
            assertEquals("B", bill(id).getString("splitstatus"));
            assertNotNull(bill(id).getDate("splitdate"));
            assertTrue(bill(id).getDynamicObjectCollection("resultentry").isEmpty());
        }
        assertNull(bill(100000000806L).getDate("splitdate"));
    }
}
