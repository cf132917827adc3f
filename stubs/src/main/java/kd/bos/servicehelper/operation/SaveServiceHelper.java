// Stand-in for the host platform: saves objects (insert or update by id, entries included).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.Orm;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        Orm.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        Orm.save(objs);
    }
}
