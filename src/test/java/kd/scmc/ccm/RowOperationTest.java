/*
 * Drives the credit update and check services the way a row close or unclose of sales order 53
 * would, then reads balance(91), the journal details and the returned results to see how much
 * credit each step takes or gives back. Before each test, strategy 71 is set to close on rowclose
 * and unclose on rowunclose, and the two-row order is audited, which leaves the balance at 500.
 * Bills made with linked carry link rows back to one source row. deliveryNoticeReducesOnAudit adds
 * strategy 72 to scheme 81, so that a delivery notice's own audit takes credit. Each update runs
 * in a transaction, and afterCommit is called only once that transaction has closed.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.ext.NeedKeepEntryInfo;
import kd.scmc.ccm.business.ext.RowOpServiceManager;
import stubs.Operations;

/** Row close and unclose of a sales order, and the block on its unaudited downstream bills. */
class RowOperationTest extends CreditTestBase {

    /**
     * Text that the first result's message must contain when a close is refused because a
     * downstream bill is not yet audited.
     */
    private static final String NOT_AUDITED = "存在非审核状态的下游单据";

    /** Strategy 71 closes on rowclose and opens on rowunclose; order 53 (rows 63: 300, 64: 200) is audited: balance 500. */
    @BeforeEach
    void auditedOrder() {
        auditedOrderClosedOnRowClose();
    }

    static void auditedOrderClosedOnRowClose() {
        // The arguments are field/value pairs, so this call sets closeops to rowclose and
        // uncloseops to rowunclose on strategy 71.
        strategy("closeops", "rowclose", "uncloseops", "rowunclose");
        load("bd_linetype", "[{id: 5, number: 'L01', name: 'Goods', controlcriterion: '0'}]");
        load("sm_salorder", "[{id: 53, billno: 'SO-003', billstatus: 'C', org: 100, currency: 7, customer: 21, bizdate: '2026-12-03',"
                + " billentry: [{id: 63, material: 11, qty: 3, baseqty: 3, amount: 300, lineType: 5},"
                + " {id: 64, material: 11, qty: 2, baseqty: 2, amount: 200, lineType: 5}]}]");
        // After this audit both rows, 300 and 200, hold credit, and closing a row later raises the
        // balance by what that row still holds.
        update(bills("sm_salorder", 53L), "audit");
    }

    @Test
    void rowCloseGivesBackTheRowsCreditAndUncloseTakesItAgain() {
        // Closing row 64 gives back its 200: 500 + 200 = 700. One CLOSE journal is written, on
        // that row, in the INCREASE direction.
        assertTrue(passed(row("rowclose", 64L)));
        assertEquals(0, new BigDecimal("700").compareTo(balance(91L)));
        DynamicObjectCollection close = closeJournals();
        assertEquals(1, close.size());
        assertEquals(64L, close.get(0).getLong("entryid"));
        assertEquals("INCREASE", close.get(0).getString("direction"));

        // Unclosing takes the 200 again, back to 500, and the CLOSE journal is removed rather than
        // offset by a second one.
        assertTrue(passed(row("rowunclose", 64L)));
        assertEquals(0, new BigDecimal("500").compareTo(balance(91L)));
        assertTrue(closeJournals().isEmpty());
    }

    @Test
    void closeGivesBackWhatTheRowStillHoldsOnce() {
        // a delivery notice of 100 from row 63, audited with its own strategy, releases 100 of the row
        deliveryNoticeReducesOnAudit("baseqty");
        linked("sm_delivernotice", 201L, 211L, "sm_salorder", 53L, 63L, "C");
        update(bills("sm_delivernotice", 201L), "audit");
        // The notice takes 100 and also releases 100 of row 63, so the balance stays at 500.
        assertEquals(0, new BigDecimal("500").compareTo(balance(91L)));

        // Row 63 still holds 300 - 100 = 200, so the close gives back 200, not 300: 500 + 200 =
        // 700.
        assertTrue(passed(row("rowclose", 63L)));
        assertEquals(0, new BigDecimal("700").compareTo(balance(91L)));
        assertEquals(0, new BigDecimal("200").compareTo(closeJournals().get(0).getBigDecimal("amount")));
        // A second close of the same row gives no results and leaves the balance unchanged, so a
        // row's credit comes back only once.
        assertTrue(row("rowclose", 63L).isEmpty());
        assertEquals(0, new BigDecimal("700").compareTo(balance(91L)));
    }

    @Test
    void downstreamBillBeyondANegativeRowReleasesWhatTheRowHolds() {
        deliveryNoticeReducesOnAudit("");
        load("sm_salorder", "[{id: 54, billno: 'SO-004', billstatus: 'C', org: 100, currency: 7, customer: 21, bizdate: '2026-12-03',"
                + " billentry: [{id: 65, material: 11, qty: -1, baseqty: -1, amount: -50, lineType: 5}]}]");
        update(bills("sm_salorder", 54L), "audit");
        // The notice made from row 65 is for -100, twice what that row holds.
        linked("sm_delivernotice", 201L, 211L, "sm_salorder", 54L, 65L, "C", -100);
        update(bills("sm_delivernotice", 201L), "audit");
        DynamicObject release = QueryServiceHelper.queryOne("ccm_journaldetail", "originalamount,amount",
                new QFilter[] {new QFilter("journaltype", "=", "RELEASE")});
        // The release is capped at the -50 that the row holds, not the notice's -100, in both the
        // original and the counted amount.
        assertEquals(0, new BigDecimal("-50").compareTo(release.getBigDecimal("originalamount")));
        assertEquals(0, new BigDecimal("-50").compareTo(release.getBigDecimal("amount")));
        // Trace: order 54's -50 row lifts 500 to 550, the notice's -100 adds 100 to make 650, and
        // releasing -50 takes 50 off, giving 600.
        assertEquals(0, new BigDecimal("600").compareTo(balance(91L)));
    }

    @Test
    void closeIsRefusedWhileADownstreamBillOfTheRowIsNotAudited() {
        // Row close now also runs the check, on top of the close operation set before each test.
        strategy("checkops", "rowclose");
        // Notice 201 is in status B, not audited, so it blocks both the check and the close of row
        // 63.
        linked("sm_delivernotice", 201L, 211L, "sm_salorder", 53L, 63L, "B");
        assertRefused(check(63L));
        assertRefused(row("rowclose", 63L));

        // the first notice audited, a second one from the row, and a sales-out bill from the first not yet audited
        Operations.execute("sm_delivernotice", "audit", 201L);
        linked("sm_delivernotice", 202L, 212L, "sm_salorder", 53L, 63L, "C");
        linked("im_saloutbill", 301L, 311L, "sm_delivernotice", 201L, 211L, "A");
        // A bill two links below the row, the sales-out bill made from notice 201, still blocks
        // the close, and a refused close gives nothing back.
        assertRefused(row("rowclose", 63L));
        assertEquals(0, new BigDecimal("500").compareTo(balance(91L)));

        Operations.execute("im_saloutbill", "audit", 301L);
        // Once every downstream bill is audited, the check and the close pass. No delivery notice
        // strategy is set in this test, so the whole 300 of row 63 comes back: 500 + 300 = 800.
        assertTrue(passed(check(63L)));
        assertTrue(passed(row("rowclose", 63L)));
        assertEquals(0, new BigDecimal("800").compareTo(balance(91L)));
    }

    @Test
    void operationWithNoKnownReverseIsRefused() {
        // close is listed among the close operations, yet the update service refuses it with that
        // message and leaves the balance at 500.
        strategy("closeops", "rowclose,close");
        List<Map<String, Object>> results = row("close", 64L);
        assertFalse(passed(results));
        assertTrue(((String) results.get(0).get("message")).contains("operateKey:close is not support!"));
        assertEquals(0, new BigDecimal("500").compareTo(balance(91L)));
    }

    @Test
    void businessUncloseKeepsTheRowsNeitherClosedNorTerminated() {
        // Row 65 is open on both counts, row 66 is closed and row 67 is terminated.
        load("sm_salorder", "[{id: 54, billno: 'SO-004', billstatus: 'C', org: 100, currency: 7, customer: 21, billentry: ["
                + "{id: 65, rowclosestatus: 'A', rowterminatestatus: 'A'}, {id: 66, rowclosestatus: 'B', rowterminatestatus: 'A'},"
                + " {id: 67, rowclosestatus: 'A', rowterminatestatus: 'B'}]}]");
        // For bizunclose of a sales order, only rows whose close status and terminate status are
        // both A are kept, which here is row 65 alone.
        NeedKeepEntryInfo kept = RowOpServiceManager.getNeedKeepLinesIds(bills("sm_salorder", 54L), "bizunclose");
        assertEquals("billentry", kept.getEntryKey());
        assertEquals(Collections.singleton(65L), kept.getEntryIds());

        // a delivery notice looks at the close status alone
        load("sm_delivernotice", "[{id: 203, billno: 'DN-203', billstatus: 'C', billentry: ["
                + "{id: 213, rowclosestatus: 'B', rowterminatestatus: 'A'}, {id: 214, rowclosestatus: 'A', rowterminatestatus: 'B'}]}]");
        assertEquals(Collections.singleton(214L), RowOpServiceManager.getNeedKeepLinesIds(bills("sm_delivernotice", 203L), "bizunclose").getEntryIds());

        // bizclose keeps nothing and returns null. So does bizunclose when no row qualifies; it
        // returns null, not an empty set.
        assertNull(RowOpServiceManager.getNeedKeepLinesIds(bills("sm_salorder", 54L), "bizclose"));
        load("sm_salorder", "[{id: 55, billno: 'SO-005', billstatus: 'C', billentry: [{id: 68, rowclosestatus: 'B'}]}]");
        assertNull(RowOpServiceManager.getNeedKeepLinesIds(bills("sm_salorder", 55L), "bizunclose"));
    }

    /** The credit update of a row operation on these rows of order 53, as the operation calls it. */
    private static List<Map<String, Object>> row(String opKey, Long... rows) {
        List<Map<String, Object>> results;
        // afterCommit is called only after the try block has closed the transaction handle, so it
        // follows the commit, as it would after a real operation.
        try (TXHandle tx = TX.required()) {
            results = CreditServiceFactory.doCreateUpdateService(bills("sm_salorder", 53L), Arrays.asList(rows), "billentry", opKey,
                    new HashMap<>()).invokeMicroService();
        }
        Operations.afterCommit();
        return results;
    }

    /**
     * Runs the rowclose check service on one row of order 53, outside a transaction and without
     * after-commit work.
     */
    private static List<Map<String, Object>> check(Long row) {
        return CreditServiceFactory.doCreateCheckService(bills("sm_salorder", 53L), Arrays.asList(row), "billentry", "rowclose",
                new HashMap<>()).invokeMicroService();
    }

    /**
     * A refusal means the results did not pass and the first message names a downstream bill that
     * is not audited; that message is also the assertion's failure text.
     */
    private static void assertRefused(List<Map<String, Object>> results) {
        assertFalse(passed(results));
        assertTrue(((String) results.get(0).get("message")).contains(NOT_AUDITED), (String) results.get(0).get("message"));
    }

    /**
     * Every journal detail with action CLOSE, with its row id, direction and amount.
     */
    private static DynamicObjectCollection closeJournals() {
        return QueryServiceHelper.query("ccm_journaldetail", "entryid,direction,amount", new QFilter[] {new QFilter("action", "=", "CLOSE")});
    }

    /**
     * Sets field/value pairs on strategy 71 and saves it. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException when the last name has no value.
     */
    private static void strategy(String... fieldValues) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingleFromCache(71L, "ccm_billstrategy");
        for (int i = 0; i < fieldValues.length; i += 2) {
            strategy.set(fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {strategy});
    }

    /** Strategy 72 of scheme 81: a delivery notice's audit reduces credit. */
    private static void deliveryNoticeReducesOnAudit(String baseQtyKey) {
        // The notice's entity config maps org, currency, date and base unit, plus the given base
        // quantity key (empty in one test), with customer as its one dimension under role 31.
        load("ccm_entityconfig", "[{id: 'sm_delivernotice', number: 'sm_delivernotice', orgkey: 'org', currencykey: 'currency',"
                + " billdatekey: 'bizdate', baseunitkey: 'baseunit', baseqtykey: '" + baseQtyKey + "', linetypekey: '', dimensions: [{role: 31, rolekey: 'customer'}]}]");
        load("ccm_billstrategy", "[{id: 72, number: 'BS002', name: 'Delivery notice', entity: 'sm_delivernotice', reduceops: 'audit',"
                + " increaseops: 'unaudit', closeops: '', uncloseops: '', checkops: '', forwardaction: 'reduce', checktype: 854840942480333824,"
                + " checkentry: [{newcheckformula_tag: '{\"expression\":\"amount\"}'}]}]");
        // Adding strategy 72 to scheme 81 is what lets the notice's audit take credit. Every call
        // adds one more scheme row.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(81L, "ccm_scheme");
        scheme.getDynamicObjectCollection("entry").addNew().set("billstrategy", 72L);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    private static void linked(String entity, long id, long rowId, String source, long sourceBill, long sourceRow, String status) {
        // The amount defaults to 100.
        linked(entity, id, rowId, source, sourceBill, sourceRow, status, 100);
    }

    /** A bill of one row of this amount made from a source row. */
    private static void linked(String entity, long id, long rowId, String source, long sourceBill, long sourceRow, String status, int amount) {
        // Link rows name their source by the table id of its billentry entity, so that id is read
        // from the source's metadata.
        long table = EntityMetadataCache.getDataEntityType(source).getAllEntities().get("billentry").getTableId();
        // One row of qty 1 and the given amount, a bill number of 'B' followed by the id, and a
        // single link to the source bill and row.
        load(entity, "[{id: " + id + ", billno: 'B" + id + "', billstatus: '" + status + "', org: 100, currency: 7, customer: 21,"
                + " bizdate: '2026-12-04', billentry: [{id: " + rowId + ", material: 11, qty: 1, baseqty: 1, amount: " + amount + ","
                + " billentry_lk: [{billentry_lk_stableid: " + table + ", billentry_lk_sbillid: " + sourceBill + ", billentry_lk_sid: " + sourceRow + "}]}]}]");
    }
}
