/*
 * Tests the material gap report form against forecast and supply-demand rows that are seeded once
 * for the whole class through one shared static client. The run helper opens a new report view,
 * sets filter fields from name/value pairs and runs the report with an optional sort and head
 * filters. The rows helper turns each result row into one string that the assertions compare with
 * expected lists. The last test reads the generated column list after a run.
 */
package kd.scmc.pm.forecast.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Client;
import kd.bos.stub.FormView;
import kd.bos.stub.ListDataSet;

/** The material GAP report on plan MRP10 (MAT01 at two suppliers, MAT02 at one). */
class MaterialGAPReportTest {
    static final Client client = new Client(100000000010L);

    @BeforeAll
    static void seed() {
        // Runs once per class, so all tests read the same rows from the three scripts; load
        // returns the client, which lets the calls chain.
        client.load("forecast-base.sql").load("supplydemand-base.sql").load("supplydemand-rows.sql");
    }

    /**
     * filters holds field-name/value pairs: even indexes are names and odd indexes are values, so
     * an odd-length array fails with ArrayIndexOutOfBoundsException at filters[i + 1].
     */
    static ListDataSet run(String sort, QFilter[] headFilters, Object... filters) {
        FormView report = client.openNew("pm_materialgaprpt");
        for (int i = 0; i < filters.length; i += 2) {
            client.setValue(report, (String) filters[i], filters[i + 1]);
        }
        return client.runReport(report, sort, headFilters);
    }

    /** Each row as "material subtype" plus the values of the named columns. */
    static List<String> rows(ListDataSet report, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Object[] row : report.rows()) {
            // Positions 2 and 5 are read by index rather than by name; the assertions expect
            // material number then subtype there, e.g. "MAT01 A".
            StringBuilder sb = new StringBuilder(row[2] + " " + row[5]);
            for (String field : fields) {
                // indexOf gives -1 for a name the report lacks, which makes the array access
                // throw.
                Object v = row[report.names().indexOf(field)];
                // stripTrailingZeros with toPlainString prints 14.000 as "14" and not "1.4E+1";
                // other values go through string conversion, so null prints "null".
                sb.append(' ').append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    void rowsAreSummedPerGroupWithOneComputedGapRowPerMaterial() {
        // The padded plan number " MRP10 " must still select the MRP10 rows.
        ListDataSet report = run(null, new QFilter[0], "plancalculateno", " MRP10 ");

        // Each material has four rows, A to D; the D rows hold the computed gap.
        assertEquals(Arrays.asList("MAT01 A 14 5 22 0 20", "MAT01 B 4 0 4 0 0", "MAT01 C 4 0 4 0 0", "MAT01 D -10 -15 -18 -18 -38",
                        "MAT02 A 0 0 0 0 0", "MAT02 B 0 0 0 0 0", "MAT02 C 0 0 0 0 0", "MAT02 D 0 0 0 0 0"),
                rows(report, "day1", "day2", "week7A", "week14A", "week1"));
        // The head filter keeps only the D rows; for MAT02, week75 shows -7, although its earlier
        // columns above are all 0.
        assertEquals(Arrays.asList("MAT01 D -38", "MAT02 D -7"), rows(run(null, new QFilter[]{new QFilter("subtype", "=", "D")},
                "plancalculateno", "MRP10"), "week75"));
    }

    @Test
    void gapMaterialAndHeadFiltersNarrowTheRows() {
        // Only the D rows remain, MAT02 included, because its gap appears in a later week column.
        assertEquals(Arrays.asList("MAT01 D", "MAT02 D"), rows(run(null, new QFilter[0], "exists_gap", true)));
        // One material yields its four subtype rows, A to D.
        assertEquals(4, run(null, new QFilter[0], "materialbase", 100000000702L).rows().size());
        assertEquals(0, run(null, new QFilter[0], "plancalculateno", "MRP11").rows().size());
        // With no plan filter, "material desc" puts MAT02 before MAT01.
        assertEquals(Arrays.asList("MAT02 A", "MAT01 A"), rows(run("material desc", new QFilter[]{new QFilter("subtype", "=", "A")})));
    }

    @Test
    void columnsAreDatedFromThePlansStartDate() {
        FormView report = client.openNew("pm_materialgaprpt");
        client.setValue(report, "plancalculateno", "MRP10");
        client.runReport(report, null);

        List<AbstractReportColumn> columns = client.reportColumns(report);
        // 6 fixed columns, then 28 day columns, 4 "A" week columns and 75 week columns, for 113 in
        // all.
        assertEquals(6 + 28 + 4 + 75, columns.size());
        ReportColumn day1 = (ReportColumn) columns.get(6);
        // Day captions show month and day only, while week captions show the full date.
        assertEquals("day1 01-01", day1.getFieldKey() + " " + day1.getCaption());
        ReportColumn week7 = (ReportColumn) columns.get(6 + 28);
        assertEquals("week7A 2024-01-01", week7.getFieldKey() + " " + week7.getCaption());
        ReportColumn week1 = (ReportColumn) columns.get(6 + 28 + 4);
        // week1 falls 28 days after the 2024-01-01 start, just after the 28 day columns.
        assertEquals("week1 2024-01-29", week1.getFieldKey() + " " + week1.getCaption());
        // Column 3, a fixed column, is frozen, and the first date column is not.
        assertTrue(((ReportColumn) columns.get(3)).isFreeze());
        assertFalse(day1.isFreeze());

        FormView noPlan = client.openNew("pm_materialgaprpt");
        client.setValue(noPlan, "plancalculateno", "NONE");
        client.runReport(noPlan, null);
        // A plan number with no data yields only the 6 fixed columns.
        assertEquals(6, client.reportColumns(noPlan).size());
    }
}
