/*
 * Derives forecast layout from a pm_forecastplanscheme record. getDateColumnList turns the
 * scheme's period entries into consecutive date column names, and getSupplyTypeList gives the row
 * types shown under each demand row; both read the scheme from cache by ID.
 * getForecastPlanSchemeId queries for the enabled scheme that matches the given field values. A
 * null ID or missing record leaves the first two methods with an empty or minimal result instead
 * of an error.
 */
package kd.scmc.pm.forecastplan.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.forecastplan.common.enums.SupplyTypeEnums;
import kd.scmc.pm.forecastplan.common.enums.TimeUnitEnums;

/**
 * <p>
 * 采购预测计划方案工具类
 */
public class ForecastPlanSchemeHelper {

    private static final String ENTITY = "pm_forecastplanscheme";

    /**
     * <p>
     * 按方案的期间分录依次生成日期列：每行从上一行结束处起，按时间单位生成"期间数"个日期。
     * @param schemeId 预测计划方案ID
     * @param planStartDate 计划开始日期
     * @return 日期列名（yyyy-MM-dd），无方案、无开始日期或无期间时为空集合
     */
    public static List<String> getDateColumnList(Long schemeId, Date planStartDate) {
        List<String> dateColumnList = new ArrayList<>(16);
        if (schemeId == null || planStartDate == null) {
            return dateColumnList;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, ENTITY);
        if (scheme == null) {
            return dateColumnList;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // One Calendar runs through all period entries, so each entry continues where the previous
        // one stopped. With 28 day periods from 2024-01-01, the last day column is 2024-01-28 and
        // the first week column is 2024-01-29.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planStartDate);
        for (DynamicObject period : scheme.getDynamicObjectCollection("entryentity")) {
            int field = getCalendarField(period.getString("timeunit"));
            int periods = period.getInt("periods");
            for (int i = 0; i < periods; i++) {
                // Formatting before advancing makes the first column the plan start date itself. A
                // zero or negative period count adds no columns for that entry.
                dateColumnList.add(sdf.format(calendar.getTime()));
                calendar.add(field, 1);
            }
        }
        return dateColumnList;
    }

    /**
     * Any other or null time unit counts in days. Adding a month to the 31st lands on that month's
     * last day, and later months then keep the shorter day.
     */
    private static int getCalendarField(String timeUnit) {
        if (TimeUnitEnums.WEEK.getValue().equals(timeUnit)) {
            return Calendar.WEEK_OF_YEAR;
        } else if (TimeUnitEnums.MONTH.getValue().equals(timeUnit)) {
            return Calendar.MONTH;
        } else if (TimeUnitEnums.YEAR.getValue().equals(timeUnit)) {
            return Calendar.YEAR;
        }
        return Calendar.DAY_OF_MONTH;
    }

    /**
     * <p>
     * 每个需求行（A）下生成的供应类型：本期供应（B）、采购员调整（C），方案显示缺口时加本期缺口（D）
     * @param schemeId 预测计划方案ID
     * @return 供应类型，不为null
     */
    public static List<String> getSupplyTypeList(Long schemeId) {
        // B and C are always present and in that order.
        List<String> supplyTypeList = new ArrayList<>(Arrays.asList(SupplyTypeEnums.B.getValue(), SupplyTypeEnums.C.getValue()));
        DynamicObject scheme = schemeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(schemeId, ENTITY);
        // D is appended only when the scheme exists and its displaygap flag is set.
        if (scheme != null && scheme.getBoolean("displaygap")) {
            supplyTypeList.add(SupplyTypeEnums.D.getValue());
        }
        return supplyTypeList;
    }

    /**
     * <p>
     * 按参数查找可用的预测计划方案：方案字段等于参数值，默认方案优先
     * @param param key:方案字段，value:字段值
     * @return 方案ID，找不到时为null
     */
    public static Long getForecastPlanSchemeId(Map<String, Object> param) {
        List<QFilter> filters = new ArrayList<>(8);
        // Only enabled schemes qualify. Each map entry adds an equality filter, and a null map
        // leaves just the enabled filter.
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (param != null) {
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                filters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
            }
        }
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ENTITY, "id,isdefault", filters.toArray(new QFilter[0]));
        // Sorting on the negated isdefault puts default schemes first, because false orders before
        // true. The sort is stable, so ties keep load order. No match gives null.
        return Arrays.stream(schemes)
                .sorted(Comparator.comparing((DynamicObject scheme) -> !scheme.getBoolean("isdefault")))
                .map(scheme -> (Long) scheme.getPkValue())
                .findFirst().orElse(null);
    }
}
