/*
 * Tests the forecast plan scheme list and form: the set-default action, the refusal to save or
 * delete a scheme a bill references, and saving added period rows. Stored state is read back
 * through BusinessDataServiceHelper.loadSingleFromCache after each action.
 */
package kd.scmc.pm.forecastplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Client;
import kd.bos.stub.FormView;

/** The forecast plan scheme list and form. */
class ForecastPlanSchemeFormTest {
    /**
     * Primary keys of schemes seeded by forecast-base.sql.
     */
    static final long GAP_SCHEME = 100000000401L;
    static final long MONTH_SCHEME = 100000000402L;
    static final long EMPTY_SCHEME = 100000000403L;
    static final long DISABLED_SCHEME = 100000000404L;
    final Client client = new Client(100000000010L);

    @BeforeAll
    static void seed() {
        new Client(100000000010L).load("forecast-base.sql");
    }

    static boolean isDefault(long scheme) {
        // Reads isdefault from the stored scheme, not from any open form.
        return BusinessDataServiceHelper.loadSingleFromCache(scheme, "pm_forecastplanscheme").getBoolean("isdefault");
    }

    @Test
    void setDefaultMakesTheSelectedSchemeTheOnlyDefault() {
        FormView list = client.openList("pm_forecastplanscheme");
        // Selecting two schemes is refused with a tip.
        client.selectList(list, MONTH_SCHEME, EMPTY_SCHEME);
        client.invoke(list, "setdefault");
        assertEquals("不支持批量设置默认，请重新选择数据。", client.messages(list, "tip").get(0));
        // The gap scheme is already the default, so a second tip is shown and nothing changes.
        client.selectList(list, GAP_SCHEME);
        client.invoke(list, "setdefault");
        assertEquals("选中行已为默认预测计划方案。", client.messages(list, "tip").get(1));
        assertTrue(isDefault(GAP_SCHEME));

        client.selectList(list, MONTH_SCHEME);
        client.invoke(list, "setdefault");

        assertTrue(isDefault(MONTH_SCHEME));
        // Setting MONTH_SCHEME clears the flag on the old default; this time no third tip appears.
        assertFalse(isDefault(GAP_SCHEME));
        assertEquals(2, client.messages(list, "tip").size());
    }

    @Test
    void aSchemeThatABillUsesCannotBeSavedOrDeleted() {
        FormView bill = client.openNew("pm_forecastplanbill");
        // Saving a bill that uses this scheme makes it referenced.
        client.setValue(bill, "forecastplanscheme", DISABLED_SCHEME);
        client.invoke(bill, "save");
        FormView used = client.open("pm_forecastplanscheme", DISABLED_SCHEME);

        client.setValue(used, "name", "renamed");
        client.invoke(used, "save");
        FormView list = client.openList("pm_forecastplanscheme");
        client.selectList(list, DISABLED_SCHEME);
        client.invoke(list, "delete");

        assertEquals("预测计划方案已经有单据引用，不可以修改。", client.messages(used, "error").get(0));
        assertEquals("预测计划方案已经有单据引用，不可以删除。", client.messages(list, "error").get(0));
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(DISABLED_SCHEME, "pm_forecastplanscheme");
        // The refused save leaves the stored name unchanged.
        assertEquals("停用方案", stored.getString("name"));

        FormView unused = client.open("pm_forecastplanscheme", EMPTY_SCHEME);
        client.setValue(unused, "name", "renamed");
        client.invoke(unused, "save");
        assertEquals("renamed", BusinessDataServiceHelper.loadSingleFromCache(EMPTY_SCHEME, "pm_forecastplanscheme").getString("name"));
        // In a mixed delete, the unused scheme is removed and the used one adds a second error.
        client.selectList(list, EMPTY_SCHEME, DISABLED_SCHEME);
        client.invoke(list, "delete");
        assertEquals(2, client.messages(list, "error").size());
        assertNull(BusinessDataServiceHelper.loadSingleFromCache(EMPTY_SCHEME, "pm_forecastplanscheme"));
        assertNotNull(BusinessDataServiceHelper.loadSingleFromCache(DISABLED_SCHEME, "pm_forecastplanscheme"));
    }

    @Test
    void addedPeriodRowsAreKeptInTheModelAndSaved() {
        FormView scheme = client.open("pm_forecastplanscheme", MONTH_SCHEME);

        // The new period row lands at index 1, after the seeded row, and is saved with unit W and
        // 2 periods.
        client.invoke(scheme, "newentry");
        client.setValue(scheme, "timeunit", "W", 1);
        client.setValue(scheme, "periods", 2, 1);
        client.invoke(scheme, "save");

        assertEquals(2, scheme.getModel().getEntryRowCount("entryentity"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(MONTH_SCHEME, "pm_forecastplanscheme");
        assertEquals("W", stored.getDynamicObjectCollection("entryentity").get(1).getString("timeunit"));
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").get(1).getInt("periods"));
    }
}
