package kd.scmc.pm.forecastplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Client;
import kd.bos.stub.FormView;

/** The source bill form: its own row ids and locking. */
class ForecastPlanSrcFormTest {
    final Client client = new Client(100000000010L);

    @BeforeAll
    static void seed() {
        new Client(100000000010L).load("forecast-base.sql");
    }

    @Test
    void sourceBillRowsGetIdsAndLockAllDateCellsOnceAudited() {
        FormView view = client.openNew("pm_forecastplansrc");
        client.setValue(view, "org", 100000000001L);
        client.setValue(view, "planstartdate", "2024-01-01");
        client.invoke(view, "newentry");
        client.setValue(view, "material", 100000000201L, 0);
        // The date text itself is the field key of a date column; 6 goes into row 0.
        client.setValue(view, "2024-01-02", 6, 0);
        // The row already has a non-zero id before any save.
        assertNotEquals(0L, view.getModel().getValue("entryentity.id", 0));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        client.invoke(view, "save");
        assertTrue(client.isEnabled(view, "2024-01-02", 0));

        client.invoke(view, "audit");
        assertFalse(client.isEnabled(view, "2024-01-02", 0));
        // Reopening by primary key shows the lock comes from the saved bill, not from the open
        // view.
        FormView reopened = client.open("pm_forecastplansrc", view.getModel().getDataEntity().getPkValue());
        assertFalse(client.isEnabled(reopened, "2024-01-02", 0));
        client.invoke(reopened, "unaudit");
        assertTrue(client.isEnabled(reopened, "2024-01-02", 0));
        // compareTo rather than equals, so 6 and 6.00 still match after audit and unaudit.
        assertEquals(0, new java.math.BigDecimal("6").compareTo((java.math.BigDecimal) reopened.getModel().getValue("2024-01-02", 0)));
    }
}
