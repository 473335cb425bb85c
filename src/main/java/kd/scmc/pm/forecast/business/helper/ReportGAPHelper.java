/*
 * Supplies a default organization for a form by business function and builds decimal report
 * columns.
 */
package kd.scmc.pm.forecast.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 物料GAP报表及供需调整工具类
 */
public class ReportGAPHelper {

    /**
     * <p>
     * 默认组织：具有该业务职能的第一个组织（按编码）
     * @param entityId 表单标识
     * @param orgFunc 业务职能：02采购、04生产
     * @return 组织ID，没有时为null
     */
    public static Long getDefaultOrg(String entityId, String orgFunc) {
        // The pattern needs the code between commas, so "02" matches a value like ",01,02," but
        // not "02" stored without delimiters.
        QFilter filter = new QFilter("orgfunctions", "like", "%," + orgFunc + ",%");
        // Results are sorted by number and the loop returns on the first row, so the lowest number
        // wins; no rows falls through to null.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter}, "number")) {
            return org.getLong("id");
        }
        return null;
    }

    /**
     * <p>
     * 数量列
     * @param caption 列标题
     * @param fieldKey 字段名
     */
    public static ReportColumn createDecimalColumn(String caption, StringBuilder fieldKey) {
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        // The key is the builder's text at this moment; later changes to the builder don't reach
        // the column.
        column.setFieldKey(fieldKey.toString());
        column.setFieldType("decimal");
        return column;
    }
}
