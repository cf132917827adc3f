/*
 * Gives every credit test the same starting point and the same ways to drive the credit services.
 * Before each test it empties the stub database, loads the example data set and sets a request
 * context for user 1 in org 100. Tests then build bills, pass them to the check or update service
 * that CreditServiceFactory creates, and read back results and archive balances. update runs its
 * service inside a transaction joined to the stub operations.
 */
package kd.scmc.ccm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import stubs.Db;
import stubs.Operations;

/**
 * Starts each test from the example data set (stubs/src/main/resources/example/data.json): user 1 in org 100,
 * customer 21, amount scheme 81 (strategy 71: sm_salorder audit reduces, unaudit gives back, checked on audit,
 * recalculation takes audited orders),
 * archive 91 of customer 21 with quota and balance 1000, sales orders 51 (600) and 52 (500).
 */
public abstract class CreditTestBase {

    @BeforeEach
    void startFromExampleData() {
        // Reset comes before the load, so rows a previous test added or changed never leak into
        // the next one.
        Db.reset();
        Db.loadFile("example/data.json");
        // A fresh context per test; tests that set another context act as a second request.
        RequestContext.set(new RequestContext(1L, 100L));
    }

    protected static void load(String entity, String rowsJson) {
        // The rows are parsed with fastjson, which accepts the single-quoted and unquoted keys
        // that the tests write.
        Db.load(entity, JSON.parseArray(rowsJson));
    }

    protected static DynamicObject[] bills(String entity, Object... ids) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** What a bill operation asks before it goes on. */
    protected static List<Map<String, Object>> check(DynamicObject[] bills, String opKey) {
        // Each result map carries keys such as success, billno, message and schemeId, which the
        // tests read.
        return CreditServiceFactory.doCreateCheckService(bills, new ArrayList<>(), "billentry", opKey, new HashMap<>()).invokeMicroService();
    }

    /** What a bill operation records in its transaction; then what runs after its commit. */
    protected static List<Map<String, Object>> update(DynamicObject[] bills, String opKey) {
        List<Map<String, Object>> results;
        try (TXHandle tx = TX.required()) {
            // Joining ties the stub operation to this transaction, so a rollback or commit of the
            // handle also governs the work the update defers until after commit.
            Operations.joinTransaction();
            results = CreditServiceFactory.doCreateUpdateService(bills, new ArrayList<>(), "billentry", opKey, new HashMap<>()).invokeMicroService();
        }
        return results;
    }

    protected static BigDecimal balance(long archiveId) {
        // Expects the archive to exist; queryOne finding no row would make this call fail.
        return QueryServiceHelper.queryOne("ccm_archive", "balance", new QFilter[] {new QFilter("id", "=", archiveId)}).getBigDecimal("balance");
    }

    /**
     * An empty list counts as passed, so tests that expect no result at all check isEmpty instead.
     * A result without a TRUE success fails the whole list.
     */
    protected static boolean passed(List<Map<String, Object>> results) {
        for (Map<String, Object> result : results) {
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return false;
            }
        }
        return true;
    }
}
