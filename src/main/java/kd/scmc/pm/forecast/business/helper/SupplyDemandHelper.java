/*
 * Builds the date columns of the supply-demand adjustment view, maps them to entry field names,
 * produces update SQL for adjusted quantities and opens the uploaded Excel attachment.
 * invokeDynamicDate builds captions from a start date that getStartDate reads by plan calculation
 * number, obtainFields turns caption positions into field names, and invokeDynamicEntry reads
 * quantities from a result entry under those names. The mapping is positional, so it holds only
 * when captions keep the order invokeDynamicDate produces: 28 days, 4 week totals, 75 weeks.
 */
package kd.scmc.pm.forecast.business.helper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 供需调整工具类。日期列依次为28天（day1-day28）、4周合计（countweek1-countweek4）、75周（week1-week75）
 */
public class SupplyDemandHelper {

    private static final int DAYS = 28;
    private static final int WEEK_SUMS = 4;
    private static final int WEEKS = 75;
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * <p>
     * 取上传的第一个附件的文件流
     * @param attachmentPanel 附件面板
     * @param pageCache 页面缓存
     */
    public static InputStream obtainInputStream(AttachmentPanel attachmentPanel, IPageCache pageCache) {
        // Only the first attachment is read; its url carries the temp-file key and id as query
        // parameters.
        String url = (String) attachmentPanel.getAttachmentData().get(0).get("url");
        Map<String, String> params = new HashMap<>(2);
        // The text after '?' is split on '&' and each pair on '='; for "...?configKey=k&id=7" the
        // map gets configKey k and id 7.
        for (String pair : url.split("\\?")[1].split("&")) {
            String[] keyValue = pair.split("=");
            params.put(keyValue[0], keyValue[1]);
        }
        TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The temp-file cache returns the stored upload by configKey and id.
        return cache.get(params.get("configKey"), params.get("id")).getInputStream();
    }

    /**
     * <p>
     * 更新分解结果天数量：参数为28天数量及分录ID
     */
    public static String invokeExeSql_day() {
        // 29 placeholders: fd1 to fd28 first and fentryid last, so each parameter array lists the
        // 28 quantities before the entry id.
        return "update t_pm_resultentry set " + columns("fd", DAYS) + " where fentryid=?";
    }

    /**
     * <p>
     * 更新分解结果周数量：参数为75周数量及分录ID
     */
    public static String invokeExeSql_week() {
        // Same layout with 76 placeholders: fw1 to fw75, then fentryid.
        return "update t_pm_resultentry_w set " + columns("fw", WEEKS) + " where fentryid=?";
    }

    private static String columns(String prefix, int count) {
        List<String> columns = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            // Yields "fd1=?,fd2=?,..." with no leading comma, unlike the column helper in
            // ExecuteSql.
            columns.add(prefix + i + "=?");
        }
        return String.join(",", columns);
    }

    /**
     * <p>
     * 采购员调整状态置为已调整（A）并记录调整日期：参数为分录ID
     */
    public static String invokeBuyerStatusSql() {
        // Takes one parameter, the entry id; the timestamp comes from the database clock.
        return "update t_pm_resultentry set foperatestatus='A',foperatedate=current_timestamp where fentryid=?";
    }

    /**
     * <p>
     * 分解结果分录的日期数量，周合计为当周7天之和
     * @param resultEntry 分解结果分录
     * @param captions 日期列标题
     * @return key:字段名，value:数量
     */
    public static Map<String, BigDecimal> invokeDynamicEntry(DynamicObject resultEntry, List<String> captions) {
        Map<String, BigDecimal> dateQtyMap = new LinkedHashMap<>(captions.size());
        // Captions are deduplicated in order before mapping; the 107 standard captions give day1
        // to day28, countweek1 to countweek4 and week1 to week75.
        for (String field : obtainFields(new LinkedHashSet<>(captions)).values()) {
            if (field.startsWith("countweek")) {
                int week = Integer.parseInt(field.substring("countweek".length()));
                BigDecimal sum = BigDecimal.ZERO;
                // Total n covers days 7n-6 to 7n, e.g. countweek2 sums day8 to day14; null days
                // are skipped, so an all-null week gives zero.
                for (int day = week * 7 - 6; day <= week * 7; day++) {
                    BigDecimal qty = resultEntry.getBigDecimal("day" + day);
                    sum = qty == null ? sum : sum.add(qty);
                }
                dateQtyMap.put(field, sum);
            } else {
                // Day and week values are copied as stored and may be null.
                dateQtyMap.put(field, resultEntry.getBigDecimal(field));
            }
        }
        return dateQtyMap;
    }

    /**
     * <p>
     * 锁定的列：前四周的周合计
     */
    public static Set<String> obtainLockFields() {
        // These names match the fields obtainFields assigns at positions 28 to 31.
        Set<String> fields = new LinkedHashSet<>(WEEK_SUMS);
        for (int i = 1; i <= WEEK_SUMS; i++) {
            fields.add("countweek" + i);
        }
        return fields;
    }

    /**
     * <p>
     * 日期列标题对应的字段名，按标题顺序：day1-day28、countweek1-countweek4、week1-week75
     * @param captions 日期列标题
     * @return key:标题，value:字段名
     */
    public static Map<String, String> obtainFields(Set<String> captions) {
        Map<String, String> fields = new LinkedHashMap<>(captions.size());
        int i = 0;
        for (String caption : captions) {
            String field;
            // Position picks the field: index 0 gives day1, 28 gives countweek1, 31 countweek4, 32
            // week1 and 106 week75.
            if (i < DAYS) {
                field = "day" + (i + 1);
            } else if (i < DAYS + WEEK_SUMS) {
                field = "countweek" + (i - DAYS + 1);
            } else {
                field = "week" + (i - DAYS - WEEK_SUMS + 1);
            }
            fields.put(caption, field);
            i++;
        }
        return fields;
    }

    /**
     * <p>
     * 按字段名取对象的字段值
     */
    public static Object getValue(Object bean, String fieldName) {
        try {
            // getDeclaredField looks only at the bean's own class, not superclasses; a missing or
            // inaccessible field becomes IllegalArgumentException naming the field.
            Field field = bean.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }

    /**
     * <p>
     * 设置对象的字段值，文本字段取值的文本
     */
    public static void setValue(Object bean, Field field, Object value) {
        try {
            field.setAccessible(true);
            // String fields get value.toString(), so BigDecimal 12.5 is stored as "12.5"; other
            // fields get the value as is, and a type mismatch makes Field.set throw
            // IllegalArgumentException uncaught here.
            field.set(bean, field.getType() == String.class && value != null ? value.toString() : value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(field.getName(), e);
        }
    }

    /**
     * <p>
     * 计划运算号对应分解结果的预测起始日期
     * @param planCalcNum 计划运算号
     * @return yyyy-MM-dd，找不到时为null
     */
    public static String getStartDate(String planCalcNum) {
        if (StringUtils.isBlank(planCalcNum)) {
            return null;
        }
        // Only startdate of the first matching split result is read; try-with-resources closes the
        // DataSet.
        try (DataSet rows = ORM.create().queryDataSet(SupplyDemandHelper.class.getName(), "pm_splitresult", "startdate",
                new QFilter("plancalcnum", "=", planCalcNum).toArray(), null, 1)) {
            // No matching row gives a null date, which getDateString turns into null.
            Date startDate = rows.hasNext() ? rows.next().getDate("startdate") : null;
            return DateHelper.getDateString(startDate, DATE_PATTERN);
        }
    }

    /**
     * <p>
     * 日期列标题：28天的日期、4个周合计、75周（各周周一）的日期
     * @param startDate 预测起始日期（yyyy-MM-dd），为空时无日期列
     */
    public static List<String> invokeDynamicDate(String startDate) {
        if (StringUtils.isBlank(startDate)) {
            // Collections.emptyList is immutable, so callers can't add to the blank-date result.
            return Collections.emptyList();
        }
        // Day and week captions both use yyyy-MM-dd and never repeat, since the first week's
        // Monday falls after day 28.
        List<String> days = new ArrayList<>(Arrays.asList(DateHelper.getForecastDays(
                DateHelper.getDateByString(startDate, DATE_PATTERN), DATE_PATTERN, DATE_PATTERN)));
        // Inserting at index 28 from 4 down to 1 leaves the totals in order 1 to 4 between the
        // last day and the first week, growing the list from 103 to 107.
        for (int i = WEEK_SUMS; i >= 1; i--) {
            days.add(DAYS, String.format(ResManager.loadKDString("第%1$s周合计", "SupplyDemandHelper_0", "scmc-pm-forecast"), i));
        }
        return days;
    }
}
