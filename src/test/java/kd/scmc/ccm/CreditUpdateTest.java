/*
 * Checks what the update service records when bill operations run. Audit writes a REDUCE journal
 * line and lowers archive 91's balance, while unaudit gives the credit back only after commit, and
 * a rolled-back unaudit leaves nothing behind. The tests also cover an increasing operation, a
 * duplicate from another request refused by a parameter, and an update blocked by another
 * request's lock. Every test reads the single archive through assertArchive and counts journal
 * lines.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.CcmLockHelper;
import stubs.Operations;

/** The credit occupation a bill operation records (journal lines, archive balance) and its release. */
class CreditUpdateTest extends CreditTestBase {

    @Test
    void auditOccupiesCreditAndUnauditGivesItBackAfterCommit() {
        // Order 51 of 600 against a balance of 1000 leaves 400, with 600 in reducesum.
        assertTrue(passed(update(bills("sm_salorder", 51L), "audit")));
        assertArchive("400", "600", "0");
        // No filter is needed, because the audit wrote the only journal line.
        DynamicObject journal = QueryServiceHelper.queryOne("ccm_journaldetail", "amount,direction,archiveid", null);
        assertEquals(0, new BigDecimal("600").compareTo(journal.getBigDecimal("amount")));
        assertEquals("REDUCE", journal.getString("direction"));
        assertEquals(91L, journal.getLong("archiveid"));

        // This transaction is not joined to Operations, so the give-back waits for the explicit
        // afterCommit below.
        try (TXHandle tx = TX.required()) {
            assertTrue(passed(CreditServiceFactory.doCreateUpdateService(bills("sm_salorder", 51L), new ArrayList<>(), "billentry", "unaudit",
                    new HashMap<>()).invokeMicroService()));
        }
        // Still 400: nothing is returned before commit.
        assertArchive("400", "600", "0");
        Operations.afterCommit();
        // After commit the balance is back to 1000 and reducesum to 0.
        assertArchive("1000", "0", "0");
        // The release removes the journal line rather than writing a reverse one.
        assertEquals(0, journals());
    }

    @Test
    void rolledBackUnauditIsDroppedAndFreesItsLocks() {
        load("bos_param", "[{'app': '0N6JIY2ETSPF', 'viewtype': '03', 'org': 100, 'key': 'locktime', 'value': '100'}]");
        update(bills("sm_salorder", 51L), "audit");
        // Kept so the test can return to the request whose unaudit was rolled back.
        RequestContext request = new RequestContext(1L, 100L);
        RequestContext.set(request);
        try (TXHandle tx = TX.required()) {
            Operations.joinTransaction();
            assertTrue(passed(CreditServiceFactory.doCreateUpdateService(bills("sm_salorder", 51L), new ArrayList<>(), "billentry", "unaudit",
                    new HashMap<>()).invokeMicroService()));
            // Marking rollback makes closing the handle drop the unaudit, so the archive keeps 400
            // and 600.
            tx.markRollback();
        }
        assertArchive("400", "600", "0");

        RequestContext.set(new RequestContext(1L, 100L));
        // A new request can audit order 52, which shows the rolled-back unaudit left no lock
        // behind.
        assertTrue(passed(update(bills("sm_salorder", 52L), "audit")));
        RequestContext.set(request);
        // Back in the first request, a save of order 52 still succeeds.
        assertTrue(Operations.execute("sm_salorder", "save", 52L).isSuccess());
        // Worked: 400 − 500 = −100, and reducesum is 600 + 500 = 1100. The update service does not
        // check the quota, so the balance may go negative.
        assertArchive("-100", "1100", "0");
        assertEquals(2, journals());
    }

    @Test
    void increasingOpRaisesBalanceAndOpOfNoSchemeWritesNothing() {
        // Maps sm_returnapply's customer field to role 31, the role archive 91 is kept for.
        load("ccm_entityconfig", "[{'id': 'sm_returnapply', 'number': 'sm_returnapply', 'orgkey': 'org', 'currencykey': 'currency',"
                + "'billdatekey': 'bizdate', 'baseunitkey': 'baseunit', 'baseqtykey': 'baseqty', 'linetypekey': '',"
                + "'dimensions': [{'role': 31, 'rolekey': 'customer'}]}]");
        // Strategy 72 increases on audit and reduces on unaudit, the reverse of the sales order
        // strategy.
        load("ccm_billstrategy", "[{'id': 72, 'number': 'BS002', 'name': 'Return apply', 'entity': 'sm_returnapply', 'reduceops': 'unaudit',"
                + "'increaseops': 'audit', 'closeops': '', 'uncloseops': '', 'checkops': '', 'forwardaction': 'increase',"
                + "'checktype': 854840942480333824, 'checkentry': [{'newcheckformula_tag': '{\"expression\":\"amount\"}'}]}]");
        DynamicObject scheme = bills("ccm_scheme", 81L)[0];
        // Adds strategy 72 to scheme 81 and saves it, so return applies post to archive 91.
        scheme.getDynamicObjectCollection("entry").addNew().set("billstrategy", 72L);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        load("sm_returnapply", "[{'id': 53, 'billno': 'RA-001', 'org': 100, 'currency': 7, 'customer': 21, 'bizdate': '2026-12-03',"
                + "'billentry': [{'id': 63, 'material': 11, 'qty': 2, 'baseqty': 2, 'amount': 200}]}]");

        assertTrue(passed(update(bills("sm_returnapply", 53L), "audit")));
        // Worked: 1000 + 200 = 1200, with 200 in increasesum and nothing reduced.
        assertArchive("1200", "0", "200");

        // submit belongs to no strategy of scheme 81, so the service returns no result and writes
        // no journal line.
        assertTrue(update(bills("sm_salorder", 51L), "submit").isEmpty());
        assertArchive("1200", "0", "200");
        assertEquals(1, journals());
    }

    @Test
    void sameBillAndOpFromAnotherRequestIsRefusedUnlessTheParamIsOff() {
        update(bills("sm_salorder", 51L), "audit");
        // Repeating the audit in the same request passes and adds a second line.
        assertTrue(passed(update(bills("sm_salorder", 51L), "audit")));
        assertEquals(2, journals());

        // A new context makes the next audit come from another request.
        RequestContext.set(new RequestContext(1L, 100L));
        List<Map<String, Object>> refused = update(bills("sm_salorder", 51L), "audit");
        assertFalse(passed(refused));
        assertTrue(refused.toString().contains("该单据当前操作对应的信用流水已存在"), refused.toString());
        // The refused audit changes nothing: 1000 − 600 − 600 = −200, and reducesum stays at 1200.
        assertArchive("-200", "1200", "0");
        assertEquals(2, journals());

        // With ischeckdupjournal false the duplicate check is off, so a third audit gives −800 and
        // 1800.
        load("bos_param", "[{'app': '0N6JIY2ETSPF', 'viewtype': '03', 'org': 100, 'key': 'ischeckdupjournal', 'value': 'false'}]");
        assertTrue(passed(update(bills("sm_salorder", 51L), "audit")));
        assertArchive("-800", "1800", "0");
    }

    @Test
    void archiveLockedByAnotherRequestRefusesTheUpdateAndTheLockHelper() throws Exception {
        load("bos_param", "[{'app': '0N6JIY2ETSPF', 'viewtype': '03', 'org': 100, 'key': 'locktime', 'value': '300'}]");
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // The other request has updated but its operation has not committed yet: it holds the lock of scheme 81, customer 21.
            other.submit(() -> {
                RequestContext.set(new RequestContext(1L, 100L));
                try (TXHandle tx = TX.required()) {
                    return CreditServiceFactory.doCreateUpdateService(bills("sm_salorder", 51L), new ArrayList<>(), "billentry", "audit",
                            new HashMap<>()).invokeMicroService();
                }
            }).get();
            // Order 52 is refused on the lock "81:21", which is scheme 81 with customer 21. The
            // archive shows only the other request's 600.
            List<Map<String, Object>> refused = update(bills("sm_salorder", 52L), "audit");
            assertFalse(passed(refused));
            assertTrue(refused.toString().contains("存在并发锁“81:21”"), refused.toString());
            assertArchive("400", "600", "0");

            List<DLock> locks = CcmLockHelper.createDLocks(new LinkedHashSet<>(Arrays.asList("free", "81:21")), true);
            // tryDLocks fails with KDBizException because "81:21" is taken.
            assertThrows(KDBizException.class, () -> CcmLockHelper.tryDLocks(locks, 50L));
            DLock free = DLock.create("free");
            // The lock named free can still be taken, so the failed tryDLocks left it unheld.
            assertTrue(free.tryLock(0));
            free.unlock();

            // The after-commit step runs on the thread that took the lock, which frees it.
            other.submit(Operations::afterCommit).get();
            assertTrue(passed(update(bills("sm_salorder", 52L), "audit")));
            // Worked: 400 − 500 = −100, and reducesum is 600 + 500 = 1100.
            assertArchive("-100", "1100", "0");
        } finally {
            // Done in finally, so a failed assertion does not leave the worker thread running.
            other.shutdownNow();
        }
    }

    private static void assertArchive(String balance, String reduceSum, String increaseSum) {
        // The null filter takes the first archive, so this expects archive 91 to be the only one.
        // compareTo ignores scale, so "400" matches 400.00.
        DynamicObject archive = QueryServiceHelper.queryOne("ccm_archive", "balance,reducesum,increasesum", null);
        assertEquals(0, new BigDecimal(balance).compareTo(archive.getBigDecimal("balance")), "balance " + archive.getBigDecimal("balance"));
        assertEquals(0, new BigDecimal(reduceSum).compareTo(archive.getBigDecimal("reducesum")), "reducesum " + archive.getBigDecimal("reducesum"));
        assertEquals(0, new BigDecimal(increaseSum).compareTo(archive.getBigDecimal("increasesum")), "increasesum " + archive.getBigDecimal("increasesum"));
    }

    private static int journals() {
        return QueryServiceHelper.query("ccm_journaldetail", "id", null).size();
    }
}
