// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

/** A data set held as a list of rows. */
public class ListDataSet implements DataSet {
    final List<String> names;
    final List<Object[]> rows;
    private int cursor;

    public ListDataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    public List<String> names() {
        return names;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new ListRow(names, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>();
        while (hasNext()) {
            list.add(next());
        }
        return list.iterator();
    }

    /**
     * Closing does nothing in this stub, unlike the platform's data set, which must be closed to
     * release the resources behind it.
     */
    @Override
    public void close() {
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(names, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    private int index(String field) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(field.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + names);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] row : rows.subList(cursor, rows.size())) {
                    List<Object> key = new ArrayList<>();
                    for (String f : groupFields) {
                        key.add(row[index(f)]);
                    }
                    Object[] group = groups.computeIfAbsent(key, k -> {
                        Object[] g = new Object[groupFields.length + sums.size()];
                        for (int i = 0; i < groupFields.length; i++) {
                            g[i] = k.get(i);
                        }
                        return g;
                    });
                    for (int i = 0; i < sums.size(); i++) {
                        BigDecimal v = Values.decimal(row[index(sums.get(i))]);
                        int at = groupFields.length + i;
                        group[at] = v == null ? group[at] : group[at] == null ? v : ((BigDecimal) group[at]).add(v);
                    }
                }
                List<String> out = new ArrayList<>(Arrays.asList(groupFields));
                out.addAll(sums);
                return new ListDataSet(out, new ArrayList<>(groups.values()));
            }
        };
    }

    /** H2 evaluates the expression over the rows passed as a VALUES table of parameters. */
    @Override
    public DataSet filter(String expression) {
        List<Object[]> all = rows.subList(cursor, rows.size());
        if (all.isEmpty()) {
            return new ListDataSet(names, new ArrayList<>());
        }
        StringBuilder sql = new StringBuilder("select kd_row from (values ");
        List<Object> params = new ArrayList<>();
        for (int r = 0; r < all.size(); r++) {
            sql.append(r == 0 ? "(" : ", (").append(r);
            for (Object v : all.get(r)) {
                sql.append(", ").append(placeholder(v));
                if (v != null) {
                    params.add(v);
                }
            }
            sql.append(')');
        }
        sql.append(") as t(kd_row");
        for (String name : names) {
            sql.append(", ").append(name);
        }
        sql.append(") where ").append(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] hit : Db.query(sql.toString(), params.toArray())) {
            kept.add(all.get(((Number) hit[0]).intValue()));
        }
        return new ListDataSet(names, kept);
    }

    /** A value's parameter, cast to its SQL type so that the expression computes with it. */
    private static String placeholder(Object v) {
        String type = v instanceof BigDecimal || v instanceof Double || v instanceof Float ? "decfloat"
                : v instanceof Number ? "bigint" : v instanceof Boolean ? "boolean" : v instanceof Date ? "timestamp" : "varchar";
        return v == null ? "null" : "cast(? as " + type + ")";
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        ListDataSet o = (ListDataSet) other;
        all.addAll(o.rows.subList(o.cursor, o.rows.size()));
        return new ListDataSet(names, all);
    }

    @Override
    public DataSet orderBy(String[] orderItems) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(cursor, rows.size()));
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : orderItems) {
            String[] words = item.trim().split("\\s+");
            int at = index(words[0]);
            Comparator<Object[]> by = (a, b) -> Values.compare(a[at], b[at]);
            cmp = cmp.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by);
        }
        sorted.sort(cmp);
        return new ListDataSet(names, sorted);
    }

    @Override
    public DataSet top(int count) {
        List<Object[]> all = rows.subList(cursor, rows.size());
        return new ListDataSet(names, new ArrayList<>(all.subList(0, Math.min(count, all.size()))));
    }

    @Override
    public DataSet executeSql(String sql) {
        List<String> out = new ArrayList<>();
        List<Object[]> result = Db.queryNamed(sql, out);
        return new ListDataSet(out, result);
    }

    /** One row, read by column name (case-insensitive) or position. */
    public static class ListRow implements Row {
        private final List<String> names;
        private final Object[] values;

        public ListRow(List<String> names, Object[] values) {
            this.names = names;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(field)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("no field " + field + " in " + names);
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Number n = Values.number(get(field));
            return n == null ? null : n.longValue();
        }

        @Override
        public Integer getInteger(int index) {
            Number n = Values.number(values[index]);
            return n == null ? null : n.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.decimal(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.date(get(field));
        }
    }
}
