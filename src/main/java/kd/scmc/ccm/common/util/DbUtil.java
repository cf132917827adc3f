/*
 * Thin static wrappers that pass a route, SQL text and parameters straight to the platform DB
 * class and return its result unchanged.
 */
package kd.scmc.ccm.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbUtil {
    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }
    /**
     * Runs the same SQL once for each parameter array in the list.
     */
    public static void executeBatch(DBRoute dbRoute,String sql, List<Object[]> paramList) {
        DB.executeBatch(dbRoute, sql, paramList);
    }
    /**
     * The name argument is passed through unchanged as the DataSet's name.
     */
    public static DataSet queryDataSet(String name,DBRoute fiDbRoute,String querySQL,Object[] params) {
        return DB.queryDataSet(name, fiDbRoute, querySQL, params);
    }
}
