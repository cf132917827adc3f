// Stand-in for the host platform: raw SQL on the stand-in's database, and id generation.
package kd.bos.db;

import java.util.ArrayList;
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

    /**
     * The route and algoKey arguments are ignored in this stub, so every query and statement runs
     * on one database; the host platform sends each to the database its DBRoute names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = Orm.select(strip(sql), params == null ? null : Arrays.asList(params), labels);
        String[] names = new String[labels.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = labels.get(i).toLowerCase();
        }
        DataSet ds = new DataSet(names);
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = stubs.Values.fromSql(null, row[i]);
            }
            ds.add(row);
        }
        return ds;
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
