/*
 * Holds the entity key pm_forecastplanbill and the entry keys for group id, supplier, type,
 * publish status and publish date, on top of the shared header and entry keys it inherits.
 */
package kd.scmc.pm.forecastplan.common.consts;

/**
 * 采购预测计划单
 *
 */
public class ForecastPlanBillConsts extends ForecastPlanTplConsts {

    public static final String ENTITY = "pm_forecastplanbill";


    public static final String ENTRY_GROUPID = "entrygroupid";
    public static final String ENTRY_SUPPLIER = "supplier";
    public static final String ENTRY_TYPE = "type";
    public static final String ENTRY_PUBLISHSTATUS = "publishstatus";
    public static final String ENTRY_PUBLISHDATE = "publishdate";
}
