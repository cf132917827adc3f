// Stand-in for the host platform: flat queries over entities (selectors with aliases and dotted paths).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import stubs.Orm;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        return Orm.query(entity, selectors, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy) {
        return Orm.query(entity, selectors, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy, int top) {
        return Orm.query(entity, selectors, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entity, selectors, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.ids(entity, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return Orm.ids(entity, filters, orderBy, top);
    }

    /**
     * algoKey is ignored here and all rows are read into memory first, while the platform's data
     * set reads the database lazily and must be closed.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Orm.query(entity, selectors, filters, orderBy, -1);
        List<DynamicProperty> props = rows.getDynamicObjectType().getProperties();
        String[] names = new String[props.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = props.get(i).getName();
        }
        DataSet ds = new DataSet(names);
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            ds.add(values);
        }
        return ds;
    }
}
