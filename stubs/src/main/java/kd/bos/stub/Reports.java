// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * A report form's run: its query plug-in (metadata "queryPlugin") gets a FilterInfo of the
 * form's filter fields, gives its columns (starting from the metadata "columns"), then its rows.
 * A "basedataprop" column shows a property ("display") of the object behind the basedata column
 * it names ("ref").
 */
final class Reports {
    private Reports() {
    }

    static ListDataSet run(FormView view, String sortInfo, List<QFilter> headFilters) throws Throwable {
        Meta.Form form = view.meta;
        Map<String, Object> values = new HashMap<>();
        for (String key : form.fields.keySet()) {
            values.put(key, view.getModel().getValue(key));
        }
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(values, headFilters), sortInfo);
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(form.json.getString("queryPlugin"))
                .getDeclaredConstructor().newInstance();
        plugin.setQueryParam(param);
        JSONObject meta = form.json.getJSONObject("columns");
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : meta.keySet()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString(meta.getJSONObject(key).getString("caption")));
            columns.add(column);
        }
        columns = plugin.getColumns(columns);
        ListDataSet data = (ListDataSet) plugin.query(param, null);
        List<String> names = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            names.add(((ReportColumn) column).getFieldKey());
        }
        List<Object[]> rows = new ArrayList<>();
        while (data.hasNext()) {
            kd.bos.algo.Row row = data.next();
            Object[] shown = new Object[names.size()];
            for (int i = 0; i < shown.length; i++) {
                JSONObject column = meta.getJSONObject(names.get(i));
                if (column != null && "basedataprop".equals(column.getString("type"))) {
                    String ref = column.getString("ref");
                    DynamicObject obj = Orm.loadRef(meta.getJSONObject(ref).getString("ref"), row.get(ref));
                    shown[i] = obj == null ? null : obj.get(column.getString("display"));
                } else {
                    String name = names.get(i);
                    shown[i] = data.names.stream().anyMatch(n -> n.equalsIgnoreCase(name)) ? row.get(name) : null;
                }
            }
            rows.add(shown);
        }
        view.controlState("report").put("columns", columns);
        return new ListDataSet(names, rows);
    }
}
