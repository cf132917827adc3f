// Stand-in for the host platform: runs an entity operation: its plug-ins in a transaction, then the after-commit work.
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Operations {
    private Operations() {
    }

    /** Runs the operation on the rows with these ids (ids or collections of ids), loaded first. */
    public static OperationResult execute(String entity, String opKey, Object... ids) {
        List<Object> all = new ArrayList<>();
        for (Object id : ids) {
            if (id instanceof Collection) {
                all.addAll((Collection<?>) id);
            } else {
                all.add(id);
            }
        }
        DynamicObject[] rows = all.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("id", "in", all)});
        return execute(entity, opKey, rows);
    }

    /**
     * Runs the operation on these rows: in one transaction its plug-ins' beginOperationTransaction, then its own work
     * (save; submit/audit/unaudit also set billstatus B/C/A; donothing nothing). It joins the transaction (see
     * joinTransaction). A KDBizException rolls back and gives a failed result.
     */
    public static OperationResult execute(String entity, String opKey, DynamicObject[] rows) {
        JSONObject op = operation(entity, opKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            plugins.add((AbstractOperationServicePlugIn) Registry.create(names.getString(i)));
        }
        try (TXHandle tx = TX.required()) {
            joinTransaction();
            try {
                BeginOperationTransactionArgs e = new BeginOperationTransactionArgs(rows);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(e);
                }
                perform(op.getString("type"), rows);
            } catch (KDBizException e) {
                tx.markRollback();
                return new OperationResult(false, e.getMessage());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return new OperationResult(true, null);
    }

    /**
     * Joins the thread's open transaction as an operation's: once its outermost scope commits, the classes registered under
     * "aftercommit" (comma-separated Runnables) run; if it rolls back, those under "afterrollback".
     */
    public static void joinTransaction() {
        Db.afterTransaction(Operations::afterCommit);
        Db.afterRollback(() -> runRegistered("afterrollback"));
    }

    /** Runs what the module registers to run once an operation's transaction has committed. */
    public static void afterCommit() {
        runRegistered("aftercommit");
    }

    private static void runRegistered(String key) {
        String classNames = Registry.get(key);
        if (classNames != null) {
            for (String className : classNames.split(",")) {
                ((Runnable) Registry.create(className)).run();
            }
        }
    }

    private static JSONObject operation(String entity, String opKey) {
        JSONArray ops = Meta.type(entity).getSource().getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (opKey.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("No operation " + opKey + " on " + entity);
    }

    private static void perform(String type, DynamicObject[] rows) {
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unaudit".equals(type) ? "A" : null;
        for (DynamicObject row : rows) {
            if (status != null && row.containsProperty("billstatus")) {
                row.set("billstatus", status);
            }
        }
        if (status != null || "save".equals(type)) {
            SaveServiceHelper.save(rows);
        }
    }
}
