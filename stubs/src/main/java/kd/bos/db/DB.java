// Stand-in for the host platform: raw SQL on the stand-in's database, and id generation.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import stubs.Orm;

public final class DB {
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private DB() {
    }

    private static String strip(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Orm.execute(strip(sql), params == null ? null : Arrays.asList(params));
        return true;
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramList) {
        for (Object[] params : paramList) {
            execute(route, sql, params);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        java.sql.Connection c = stubs.Db.connection();
        try (java.sql.PreparedStatement st = c.prepareStatement(strip(sql))) {
            for (int i = 0; params != null && i < params.length; i++) {
                st.setObject(i + 1, stubs.Values.toSql(null, params[i]));
            }
            try (java.sql.ResultSet rs = st.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                String[] names = new String[n];
                for (int i = 0; i < n; i++) {
                    names[i] = rs.getMetaData().getColumnLabel(i + 1).toLowerCase();
                }
                DataSet ds = new DataSet(names);
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = stubs.Values.fromSql(null, rs.getObject(i + 1));
                    }
                    ds.add(row);
                }
                return ds;
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
