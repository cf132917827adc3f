// Stand-in for the host platform: runs an entity operation on objects; its "save" saves them in a transaction.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static void executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        // Only "save" runs in this stub and any other key throws, while the platform runs whatever
        // operation the entity defines.
        if (!"save".equals(opKey)) {
            throw new UnsupportedOperationException("Operation " + opKey + " of " + entity);
        }
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(objs);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
