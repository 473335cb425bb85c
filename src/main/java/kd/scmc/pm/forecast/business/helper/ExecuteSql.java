/*
 * Builds the SQL text for writing split result entries and runs parameter batches with it. Each
 * entry row is written in two steps on t_pm_resultentry, the entry insert and then the day-column
 * merge matched on fentryid. The 75 week quantities go to the separate t_pm_resultentry_w table,
 * linked by the same fid and fentryid.
 */
package kd.scmc.pm.forecast.business.helper;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * <p>
 * 预测拆分结果分录的SQL：分录行写入t_pm_resultentry，28天数量写入同一行的fd1..fd28，75周数量写入t_pm_resultentry_w
 */
public class ExecuteSql {

    /**
     * <p>
     * 插入分录行，13个参数：fid、fentryid、fseq、MRP分录ID、物料、基本单位、供应商、最小包装量、最小订货量、供应商来源、类型、回复状态、调整状态
     */
    public static String invokeInsertEntrySql() {
        return "insert into t_pm_resultentry (fid,fentryid,fseq,fmrpid,fmaterialid,fbaseunitid,fsupplierid,"
                + "fminpackageqty,fminorderbaseqty,ftype,fsubtype,freplystatus,foperatestatus) "
                + "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * <p>
     * 写入刚插入分录行的28天数量，30个参数：fid、fentryid、fd1..fd28
     */
    public static String invokeInsertDaySql() {
        return "merge into t_pm_resultentry (fid,fentryid" + columns("fd", 28) + ") key(fentryid) values (?,?"
                + marks(28) + ")";
    }

    /**
     * <p>
     * 插入75周数量，77个参数：fid、fentryid、fw1..fw75
     */
    public static String invokeInsertWeekSql() {
        return "insert into t_pm_resultentry_w (fid,fentryid" + columns("fw", 75) + ") values (?,?" + marks(75) + ")";
    }

    /**
     * <p>
     * 批量执行，在当前事务中
     */
    public static void batchInvokeSql(DBRoute route, String sql, List<Object[]> params) {
        // Each Object[] in params is one execution and must hold as many values as the SQL has
        // placeholders, in column order.
        DB.executeBatch(route, sql, params);
    }

    private static String columns(String prefix, int count) {
        // For prefix fd and count 3 this returns ",fd1,fd2,fd3"; the leading comma lets it follow
        // fid,fentryid directly.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sb.append(',').append(prefix).append(i);
        }
        return sb.toString();
    }

    private static String marks(int count) {
        // marks(3) gives ",?,?,?", matching columns of the same count after the two leading
        // placeholders.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
}
