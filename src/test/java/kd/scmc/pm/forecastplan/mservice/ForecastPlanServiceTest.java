/*
 * Calls the forecast plan business service through DispatchServiceHelper, as another application
 * would, and loads the saved bills back to check them. The helpers head and row build the input
 * maps: a head with org, scheme, start date and demand rows, and each row holding date-to-quantity
 * pairs. json reads back the JSON text the bills keep for their date columns and per-row
 * quantities. The seed script runs once for the whole class.
 */
package kd.scmc.pm.forecastplan.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Db;

/** The forecast plan service as another application calls it. */
class ForecastPlanServiceTest {
    static final long ORG = 100000000001L;
    static final long MAT1 = 100000000201L;
    /**
     * Default enabled scheme; from 2024-01-01 it yields the columns 01-01, 01-02, 01-03, 01-04 and
     * 01-11, and its bills get a gap row.
     */
    static final long GAP_SCHEME = 100000000401L;
    /**
     * Scheme number S02; from 2024-01-31 it yields 2024-01-31 and 2024-02-29, and its bills have
     * three rows, not four.
     */
    static final long MONTH_SCHEME = 100000000402L;
    /**
     * Yields no date columns, so every save with it is refused.
     */
    static final long EMPTY_SCHEME = 100000000403L;

    @BeforeAll
    static void seed() {
        Db.runScript("forecast-base.sql");
    }

    /**
     * Returns the raw result of the service method; each caller casts it to the shape that method
     * returns.
     */
    static Object call(String method, Object param) {
        return DispatchServiceHelper.invokeBizService("scmc", "pm", "IForecastPlan", method, param);
    }

    static Date day(String text) throws Exception {
        // Parses to local midnight of that day.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * A null start stays null rather than reaching SimpleDateFormat.parse, which would throw. The
     * rows are copied into an ArrayList because Arrays.asList gives a fixed-size list.
     */
    static Map<String, Object> head(Object scheme, String start, Map<String, Object>... rows) throws Exception {
        Map<String, Object> head = new HashMap<>();
        head.put("org", ORG);
        head.put("forecastplanscheme", scheme);
        head.put("planstartdate", start == null ? null : day(start));
        head.put("entryentity", new ArrayList<>(Arrays.asList(rows)));
        return head;
    }

    /**
     * dateQty alternates date text and quantity, so an odd count throws
     * ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the dates in the order given, and
     * toString lets ints such as 10 become BigDecimal 10.
     */
    static Map<String, Object> row(long material, Object... dateQty) {
        Map<String, BigDecimal> qty = new LinkedHashMap<>();
        for (int i = 0; i < dateQty.length; i += 2) {
            qty.put((String) dateQty[i], new BigDecimal(dateQty[i + 1].toString()));
        }
        Map<String, Object> row = new HashMap<>();
        row.put("material", material);
        row.put("entry_date_qty", qty);
        return row;
    }

    @SuppressWarnings("unchecked")
    static <T> T json(String text, Class<?> type) {
        return (T) SerializationUtils.fromJsonString(text, type);
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveForecastPlanSrcSavesNumberedBillsWithDateColumns() throws Exception {
        Map<Long, Map<String, Object>> input = new HashMap<>();
        // The input is keyed by the caller's own key, 7, and the result uses the same key.
        input.put(7L, head(GAP_SCHEME, "2024-01-01", row(MAT1, "2024-01-01", 10, "2024-01-02", 5)));

        Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) call("saveForecastPlanSrc", input);

        assertEquals(Boolean.TRUE, result.get(7L).get("issuccess"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.get(7L).get("successid"), "pm_forecastplansrc", "id");
        assertTrue(bill.getString("billno").startsWith("FORECASTPLANSRC"));
        assertEquals("A", bill.getString("billstatus"));
        // All five columns of the scheme are stored, even though the row only fills two dates.
        assertEquals(Arrays.asList("2024-01-01", "2024-01-02", "2024-01-03", "2024-01-04", "2024-01-11"),
                json(bill.getString("datecolumnjson_tag"), List.class));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("MAT01", entry.getDynamicObject("material").getString("number"));
        assertEquals("A", entry.getString("splitstatus"));
        Map<String, Object> qty = json(entry.getString("dateqtyjson_tag"), Map.class);
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(qty.get("2024-01-01").toString())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveForecastPlanSrcRefusesHeadsMissingOrgSchemeDateOrColumns() throws Exception {
        Map<Long, Map<String, Object>> input = new HashMap<>();
        // The head is built whole and then loses its org, because head() always sets one.
        Map<String, Object> noOrg = head(GAP_SCHEME, "2024-01-01", row(MAT1));
        noOrg.remove("org");
        input.put(1L, noOrg);
        input.put(2L, head(null, "2024-01-01", row(MAT1)));
        input.put(3L, head(GAP_SCHEME, null, row(MAT1)));
        input.put(4L, head(EMPTY_SCHEME, "2024-01-01", row(MAT1)));
        // Key 5 is valid; it shows that refused heads do not stop a good head in the same call.
        input.put(5L, head(MONTH_SCHEME, "2024-01-31", row(MAT1, "2024-01-31", 3)));

        Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) call("saveForecastPlanSrc", input);

        // One message for each missing field, checked in order: org, scheme, start date, then no
        // date columns from the scheme.
        assertEquals("采购组织不能为空", result.get(1L).get("message"));
        assertEquals("预测计划方案不能为空", result.get(2L).get("message"));
        assertEquals("计划开始日期不能为空", result.get(3L).get("message"));
        assertEquals("根据预测计划方案和计划开始日期，查不到日期列", result.get(4L).get("message"));
        for (long key = 1; key <= 4; key++) {
            assertEquals(Boolean.FALSE, result.get(key).get("issuccess"));
        }
        assertEquals(Boolean.TRUE, result.get(5L).get("issuccess"));
        // Only key 5 produced a bill; the refused heads saved nothing.
        assertEquals(1, BusinessDataServiceHelper.load("pm_forecastplansrc", "id", null).length);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.get(5L).get("successid"), "pm_forecastplansrc", "id");
        assertEquals(Arrays.asList("2024-01-31", "2024-02-29"), json(saved.getString("datecolumnjson_tag"), List.class));
    }

    @SuppressWarnings("unchecked")
    static DynamicObject saveBill(Map<String, Object> head) {
        // The service takes a list of heads and reports each by its indexkey.
        head.put("indexkey", 1);
        List<Map<String, Object>> result = (List<Map<String, Object>>) call("saveForecastPlanBill", Collections.singletonList(head));
        // On failure the whole result becomes the assertion message.
        assertEquals(Boolean.TRUE, result.get(0).get("issuccess"), String.valueOf(result));
        return BusinessDataServiceHelper.loadSingle(result.get(0).get("successid"), "pm_forecastplanbill", "id");
    }

    static Map<String, Object> qty(DynamicObject row) {
        return json(row.getString("dateqtyjson_tag"), Map.class);
    }

    static BigDecimal qty(DynamicObject row, String date) {
        return new BigDecimal(qty(row).get(date).toString());
    }

    @Test
    void saveForecastPlanBillAddsSupplyAdjustAndGapRowsUnderEachDemandRow() throws Exception {
        DynamicObject bill = saveBill(head(GAP_SCHEME, "2024-01-01",
                row(MAT1, "2024-01-01", 10, "2024-01-02", 5, "2024-01-03", 0, "2024-01-04", 1, "2024-01-11", 2)));

        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // A single demand row is saved as four rows.
        assertEquals(4, rows.size());
        DynamicObject a = rows.get(0);
        assertEquals("A", a.getString("type"));
        assertTrue(bill.getString("billno").startsWith("FORECASTPLANBILL"));
        for (int i = 1; i < 4; i++) {
            // For i = 1..3 the substring gives B, C and D. Each row points back to demand row A by
            // entrygroupid and takes seq 2..4.
            assertEquals("ABCD".substring(i, i + 1), rows.get(i).getString("type"));
            assertEquals(a.getPkValue(), rows.get(i).getLong("entrygroupid"));
            assertEquals(i + 1, rows.get(i).getInt("seq"));
        }
        // The supply row starts at zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(rows.get(1), "2024-01-01")));
        // The gap is cumulative supply minus cumulative demand. On 01-01 it is 0 - 10 = -10; on
        // 01-11 it is 0 - (10+5+0+1+2) = -18.
        assertEquals(0, new BigDecimal("-10").compareTo(qty(rows.get(3), "2024-01-01")));
        assertEquals(0, new BigDecimal("-18").compareTo(qty(rows.get(3), "2024-01-11")));

        DynamicObject noGap = saveBill(head(MONTH_SCHEME, "2024-01-01", row(MAT1, "2024-01-01", 4, "2024-02-01", 4)));
        assertEquals(3, noGap.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveForecastPlanBillReportsFailedHeadsByIndexKey() throws Exception {
        Map<String, Object> bad = head(EMPTY_SCHEME, "2024-01-01", row(MAT1));
        // A string indexkey is allowed and comes back unchanged, so callers can match failures to
        // their heads.
        bad.put("indexkey", "k9");

        List<Map<String, Object>> result = (List<Map<String, Object>>) call("saveForecastPlanBill", Collections.singletonList(bad));

        assertEquals(1, result.size());
        assertEquals("k9", result.get(0).get("indexkey"));
        assertEquals(Boolean.FALSE, result.get(0).get("issuccess"));
        // An empty list gives null, not an empty result.
        assertNull(call("saveForecastPlanBill", new ArrayList<>()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void updateSupplyInfoWritesSupplyRowsAndRecomputesTheGap() throws Exception {
        DynamicObject bill = saveBill(head(GAP_SCHEME, "2024-01-01",
                row(MAT1, "2024-01-01", 10, "2024-01-02", 5, "2024-01-03", 0, "2024-01-04", 0, "2024-01-11", 0)));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        Map<String, Object> supply = new HashMap<>();
        // Copied into a mutable LinkedHashMap, the same shape row() builds.
        supply.put("entry_date_qty", new LinkedHashMap<>(json(
                "{\"2024-01-01\":4,\"2024-01-02\":20,\"2024-01-03\":0,\"2024-01-04\":0,\"2024-01-11\":0}", Map.class)));
        // The input is keyed by bill id, then by row id, each row id mapping to that row's new
        // supply data.
        Map<Long, Object> entries = new HashMap<>();
        // Row 1 is supply row B.
        entries.put((Long) rows.get(1).getPkValue(), supply);
        Map<Long, Map<Long, Object>> input = new HashMap<>();
        input.put((Long) bill.getPkValue(), entries);

        Map<String, Object> result = (Map<String, Object>) call("updateForecastPlanBillSupplyInfo", input);

        assertEquals(Boolean.TRUE, result.get("issuccess"));
        DynamicObjectCollection saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pm_forecastplanbill", "id")
                .getDynamicObjectCollection("entryentity");
        assertEquals(0, new BigDecimal("20").compareTo(qty(saved.get(1), "2024-01-02")));
        // The gap is recomputed on the cumulative totals. 01-01 gives 4 - 10 = -6; 01-02 gives
        // (4+20) - (10+5) = 9; later dates add nothing, so 01-11 stays 9.
        assertEquals(0, new BigDecimal("-6").compareTo(qty(saved.get(3), "2024-01-01")));
        assertEquals(0, new BigDecimal("9").compareTo(qty(saved.get(3), "2024-01-02")));
        assertEquals(0, new BigDecimal("9").compareTo(qty(saved.get(3), "2024-01-11")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void updateSupplyInfoCountsDatesLeftOutOfTheQuantitiesAsZero() throws Exception {
        DynamicObject bill = saveBill(head(GAP_SCHEME, "2024-01-01", row(MAT1, "2024-01-01", 10, "2024-01-02", 5)));
        Map<String, Object> supply = new HashMap<>();
        // Only 01-02 is given; the other dates count as zero supply.
        supply.put("entry_date_qty", new LinkedHashMap<>(json("{\"2024-01-02\":20}", Map.class)));
        Map<Long, Object> entries = new HashMap<>();
        entries.put((Long) bill.getDynamicObjectCollection("entryentity").get(1).getPkValue(), supply);
        Map<Long, Map<Long, Object>> input = new HashMap<>();
        input.put((Long) bill.getPkValue(), entries);

        Map<String, Object> result = (Map<String, Object>) call("updateForecastPlanBillSupplyInfo", input);

        assertEquals(Boolean.TRUE, result.get("issuccess"), String.valueOf(result));
        DynamicObject gap = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pm_forecastplanbill", "id")
                .getDynamicObjectCollection("entryentity").get(3);
        // At 01-11 the gap is 20 - (10+5) = 5.
        assertEquals(0, new BigDecimal("5").compareTo(qty(gap, "2024-01-11")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void updateSupplyInfoRefusesRowsThatAreNotSupplyRowsOfTheBill() throws Exception {
        DynamicObject bill = saveBill(head(GAP_SCHEME, "2024-01-01", row(MAT1, "2024-01-01", 1)));
        Map<Long, Object> demandRow = new HashMap<>();
        // Row 0 is the demand row, which cannot take supply data.
        demandRow.put((Long) bill.getDynamicObjectCollection("entryentity").get(0).getPkValue(), new HashMap<>());
        Map<Long, Map<Long, Object>> input = new HashMap<>();
        input.put((Long) bill.getPkValue(), demandRow);
        // A bill id with no rows at all gets its own message.
        input.put(1L, new HashMap<>());

        Map<String, Object> result = (Map<String, Object>) call("updateForecastPlanBillSupplyInfo", input);

        assertEquals(Boolean.FALSE, result.get("issuccess"));
        // Failures are reported per bill id under data.
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) result.get("data");
        assertEquals("未找到符合规则的采购预测计划ID或行ID。", data.get(bill.getPkValue()).get("message"));
        assertEquals("本期供应数据不能为空。", data.get(1L).get("message"));
        // An empty input map fails at the top level, with no data map.
        assertEquals("入参为空，请检查传入参数。", ((Map<String, Object>) call("updateForecastPlanBillSupplyInfo", new HashMap<>())).get("message"));
    }

    @Test
    void getForecastPlanSchemeIdPrefersTheDefaultEnabledScheme() {
        // With no number given, the default enabled scheme is chosen.
        assertEquals(GAP_SCHEME, call("getForecastPlanSchemeId", new HashMap<>()));
        assertEquals(MONTH_SCHEME, call("getForecastPlanSchemeId", Collections.singletonMap("number", "S02")));
        // S04 matches no scheme the service returns, so the result is null.
        assertNull(call("getForecastPlanSchemeId", Collections.singletonMap("number", "S04")));
    }
}
