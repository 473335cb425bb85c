/*
 * Holds the entity key pm_forecastplansrc and adds entry split status and split date keys to the
 * inherited template keys.
 */
package kd.scmc.pm.forecastplan.common.consts;

public class ForecastPlanSrcBillConsts extends ForecastPlanTplConsts {
    public static final String ENTITY = "pm_forecastplansrc";

    public static final String ENTRY_SPLITSTATUS = "splitstatus";
    public static final String ENTRY_SPLITDATE = "splitdate";
}
