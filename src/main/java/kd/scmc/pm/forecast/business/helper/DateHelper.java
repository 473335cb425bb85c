/*
 * Computes the purchase forecast horizon: 28 day columns from the start date, then 75 week columns
 * each named by its Monday, plus the last instant the horizon covers. getForecastDays and
 * getEndDay both anchor on firstWeek, so week columns and the end date stay aligned. Every
 * conversion between Date and LocalDate uses the system default time zone.
 */
package kd.scmc.pm.forecast.business.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

/**
 * <p>
 * 采购预测日期工具类。预测期间为预测起始日起的28天，之后自第28天后的第一个周一起的75周；每周以其周一表示
 */
public class DateHelper {

    private static final int DAYS = 28;
    private static final int WEEKS = 75;

    /**
     * <p>
     * 当前日期（yyyy-MM-dd）
     */
    public static String getCurrentDate() {
        return getDateString(new Date(), "yyyy-MM-dd");
    }

    public static Date getStartOfDay(Date date) {
        return getStartOfDay(date2LocalDate(date));
    }

    public static Date getStartOfDay(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * <p>
     * 预测最大日期：第75周最后一天（周日）的23:59:59.999
     * @param startDate 预测起始日期
     */
    public static Date getEndDay(Date startDate) {
        // The last week's Monday is 74 weeks after the first, and 6 more days reach its Sunday;
        // LocalTime.MAX is cut to milliseconds when it becomes a Date.
        LocalDate lastDay = firstWeek(date2LocalDate(startDate)).plusWeeks(WEEKS - 1L).plusDays(6);
        return Date.from(lastDay.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getDateByString(String text, String pattern) {
        // Null or whitespace-only text gives null instead of a parse error; the text is trimmed
        // before parsing.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            // The unparseable text becomes the exception message, with the ParseException as
            // cause.
            throw new IllegalArgumentException(text, e);
        }
    }

    public static String getDateString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static LocalDate date2LocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * <p>
     * 日期所在周的回复日期，即该周的周一（与getForecastDays的周列相同）
     */
    public static Date getScpThisWeekDate(LocalDate date) {
        // previousOrSame leaves a Monday unchanged, so a Wednesday maps to the Monday two days
        // before.
        return getStartOfDay(date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    /**
     * <p>
     * 日期之后（不含当天）的第一个星期n，n为1（周一）到7（周日）
     */
    public static LocalDate getNextNDayOfWeek(LocalDate date, int n) {
        // next is strict: from a Monday with n = 1 it returns the Monday seven days later; n
        // outside 1 to 7 makes DayOfWeek.of throw.
        return date.with(TemporalAdjusters.next(DayOfWeek.of(n)));
    }

    /**
     * <p>
     * 预测期间的103个列名：前28个为起始日起的每一天，后75个为各周的周一
     * @param startDate 预测起始日期
     * @param dayPattern 天列的日期格式
     * @param weekPattern 周列的日期格式
     */
    public static String[] getForecastDays(Date startDate, String dayPattern, String weekPattern) {
        LocalDate start = date2LocalDate(startDate);
        String[] days = new String[DAYS + WEEKS];
        // Column i is start plus i days, so column 0 is the start date itself and column 27 is 27
        // days later.
        for (int i = 0; i < DAYS; i++) {
            days[i] = getDateString(getStartOfDay(start.plusDays(i)), dayPattern);
        }
        LocalDate monday = firstWeek(start);
        for (int i = 0; i < WEEKS; i++) {
            days[DAYS + i] = getDateString(getStartOfDay(monday.plusWeeks(i)), weekPattern);
        }
        return days;
    }

    /** 第一周的周一：第28天之后的第一个周一 */
    private static LocalDate firstWeek(LocalDate start) {
        // Starts from day 28 (start plus 27): a Monday start makes day 28 a Sunday, so week one
        // begins the next day; a Tuesday start makes day 28 a Monday, so week one begins seven
        // days after it.
        return getNextNDayOfWeek(start.plusDays(DAYS - 1L), 1);
    }
}
