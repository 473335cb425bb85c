// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.algo;

/** Rows read eagerly: closing a set never spoils another one built from it. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();

    /** An independent set with the same rows. */
    DataSet copy();

    /** Rows grouped by these fields; the sums asked for follow them. */
    GroupbyDataSet groupBy(String[] groupFields);

    /** The rows for which the expression (SQL, on the field names) holds. */
    DataSet filter(String expression);

    /** These rows, then the other set's rows, matched by position. */
    DataSet union(DataSet other);

    /** Sorted by "field", "field asc" or "field desc" items. */
    DataSet orderBy(String[] orderItems);

    DataSet top(int count);

    /** Runs a SQL query (such as select … from dual) and gives its rows. */
    DataSet executeSql(String sql);
}
