// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.Db;
import kd.bos.stub.ListDataSet;

/** Raw SQL on the one database; ids come from one sequence that starts at 10^15. */
public class DB {
    public static long[] genLongIds(String tableName, int count) {
        return Db.ids(count);
    }

    public static int update(DBRoute route, String sql) {
        return Db.update(sql);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Db.batch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Db.queryNamed(sql, names);
        return new ListDataSet(names, rows);
    }
}
