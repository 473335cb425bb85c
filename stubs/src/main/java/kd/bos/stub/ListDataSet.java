// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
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

    @Override
    public void close() {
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
