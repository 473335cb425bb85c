/*
 * Collects import totals in static fields shared by every caller in the JVM, each method
 * synchronized on the class. Import work calls add per batch, the form shows getMessage, and clear
 * has to follow, or the next import's counts start from the old totals.
 */
package kd.scmc.pm.forecast.business.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 * 供需调整引入结果信息：引入线程累计行数，界面显示后清除
 */
public class ExcelImportMessageHelper {

    private static int totalRows;
    private static int successRows;
    private static String errorInfo;

    /**
     * <p>
     * 累计引入行数
     * @param total 读取的行数
     * @param success 处理成功的行数
     * @param error 错误信息，为null时保留原信息
     */
    public static synchronized void add(int total, int success, String error) {
        totalRows += total;
        successRows += success;
        if (error != null) {
            // A later non-null error replaces an earlier one, so the message carries only the most
            // recent.
            errorInfo = error;
        }
    }

    /**
     * <p>
     * 引入结果提示信息
     */
    public static synchronized String getMessage() {
        String message = String.format(ResManager.loadKDString("引入完成，共 %1$s 行，成功处理 %2$s 行。", "ExcelImportMessageHelper_0",
                "scmc-pm-forecast"), totalRows, successRows);
        return errorInfo == null ? message : message + errorInfo;
    }

    public static synchronized void clear() {
        totalRows = 0;
        successRows = 0;
        errorInfo = null;
    }
}
