// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

/**
 * The one in-memory H2 database behind every route. On first use it creates the tables of every
 * metadata file on the class path.
 */
public final class Db {
    private static Connection conn;
    private static int txDepth;
    private static boolean txRollback;

    private Db() {
    }

    public static synchronized Connection conn() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
                try (Statement st = conn.createStatement()) {
                    st.execute("create sequence if not exists kd_ids start with 1000000000000000");
                    for (String ddl : ddl()) {
                        st.execute(ddl);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return conn;
    }

    /** create table statements for every table the metadata names, columns merged per table. */
    private static List<String> ddl() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Map<String, String> pks = new LinkedHashMap<>();
        for (Meta.Form form : Meta.forms().values()) {
            if (form.table != null) {
                addTable(form, tables, pks);
            }
        }
        List<String> ddl = new ArrayList<>();
        tables.forEach((table, cols) -> {
            StringBuilder sb = new StringBuilder("create table if not exists ").append(table).append(" (");
            cols.forEach((c, t) -> sb.append(c).append(' ').append(t).append(", "));
            ddl.add(sb.append("primary key (").append(pks.get(table)).append("))").toString());
        });
        return ddl;
    }

    private static void addTable(Meta.Entity e, Map<String, Map<String, String>> tables, Map<String, String> pks) {
        Map<String, String> cols = columns(e.table, e, tables, pks);
        if (e.level > 0) {
            cols.put("fseq", "int");
        }
        for (Meta.Field f : e.fields.values()) {
            if (!f.stored()) {
                continue;
            }
            String table = f.table == null ? e.table : f.table;
            columns(table, e, tables, pks).put(Meta.column(f), Meta.sqlType(f));
        }
        for (Meta.Entity child : e.entries.values()) {
            addTable(child, tables, pks);
        }
    }

    private static Map<String, String> columns(String table, Meta.Entity e, Map<String, Map<String, String>> tables,
            Map<String, String> pks) {
        Map<String, String> cols = tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
        pks.putIfAbsent(table, e.pkColumn);
        cols.put(e.pkColumn, "bigint");
        if (e.parentColumn != null) {
            cols.put(e.parentColumn, "bigint");
        }
        return cols;
    }

    /** Runs a SQL script: a class-path resource, else a file. */
    public static synchronized void runScript(String path) {
        try {
            InputStream in = Db.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                in = Files.newInputStream(new File(path).toPath());
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(conn(), reader);
            }
        } catch (Exception e) {
            throw new IllegalStateException("script " + path + " failed", e);
        }
    }

    public static synchronized long[] ids(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ((Number) query("select next value for kd_ids").get(0)[0]).longValue();
        }
        return ids;
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(trim(sql))) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized int[] batch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = conn().prepareStatement(trim(sql))) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The rows of a query; the column names go first in the list. */
    public static synchronized List<Object[]> query(String sql, Object... params) {
        return queryNamed(sql, null, params);
    }

    public static synchronized List<Object[]> queryNamed(String sql, List<String> names, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(trim(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                if (names != null) {
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        names.add(md.getColumnLabel(i).toLowerCase());
                    }
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[md.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = read(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static Object read(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof BigDecimal) {
            return Values.plain((BigDecimal) v);
        }
        return v;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    private static String trim(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    public static synchronized void begin() {
        if (txDepth++ == 0) {
            txRollback = false;
            try {
                conn().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized void markRollback() {
        txRollback = true;
    }

    public static synchronized void end() {
        if (--txDepth == 0) {
            try {
                if (txRollback) {
                    conn().rollback();
                } else {
                    conn().commit();
                }
                conn().setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
