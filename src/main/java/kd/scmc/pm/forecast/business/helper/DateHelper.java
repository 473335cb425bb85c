package kd.scmc.pm.forecast.business.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * 日期工具类
 */
public class DateHelper {

    /**
     * <p>
     * 当前日期
     * @return yyyy-MM-dd
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
