/*
 * Drives the credit update the way another module's row operation does: by entity name through
 * DemoRowOPHelper. It also checks which pairs of bill and operation ask for credit at all. Each
 * test starts from the audited order that RowOperationTest sets up. The helper then runs inside a
 * transaction, and Operations.afterCommit runs before anything is read back.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.helper.DemoRowOPHelper;
import stubs.Operations;

/** Another module's row operation reaching the credit service by name through DemoRowOPHelper. */
class CreditServiceByNameTest extends CreditTestBase {

    /** Strategy 71 closes on rowclose; order 53 (rows 63: 300, 64: 200) is audited: balance 500. */
    @BeforeEach
    void auditedOrder() {
        // Shares RowOperationTest's setup, so both tests start from the same occupied archive 91.
        RowOperationTest.auditedOrderClosedOnRowClose();
    }

    @Test
    void rowCloseThroughTheServiceByNameGivesBackTheRowsCredit() {
        // The supported_line_op row in ccm_devparam is the switch; without it needInvokeCredit
        // answers false even for an order's rowclose.
        load("ccm_devparam", "[{key: 'supported_line_op'}]");
        assertTrue(DemoRowOPHelper.needInvokeCredit("sm_salorder", "rowclose"));
        // Only row 64 is passed, so row 63 must keep its credit.
        updateCredit("sm_salorder", 53L, 64L);

        // The 500 left after the audit plus the 200 of row 64 gives 700; row 63's 300 stays
        // occupied.
        assertEquals(0, new BigDecimal("700").compareTo(balance(91L)));
        DynamicObjectCollection close = QueryServiceHelper.query("ccm_journaldetail", "entryid,billop,direction,amount,archiveid",
                new QFilter[] {new QFilter("action", "=", "CLOSE")});
        // Exactly one CLOSE line shows that row 63 was not closed along with row 64.
        assertEquals(1, close.size());
        assertEquals(64L, close.get(0).getLong("entryid"));
        assertEquals("rowclose", close.get(0).getString("billop"));
        // INCREASE, because closing a row gives its credit back to the archive.
        assertEquals("INCREASE", close.get(0).getString("direction"));
        assertEquals(0, new BigDecimal("200").compareTo(close.get(0).getBigDecimal("amount")));
        assertEquals(91L, close.get(0).getLong("archiveid"));
    }

    @Test
    void onlyRowOperationsOfOrdersAndNoticesWithTheSwitchOnNeedCredit() {
        // Asked before the switch is loaded, so the answer is false.
        assertFalse(DemoRowOPHelper.needInvokeCredit("sm_salorder", "rowclose"));
        load("ccm_devparam", "[{key: 'supported_line_op'}]");
        assertTrue(DemoRowOPHelper.needInvokeCredit("sm_delivernotice", "rowunterminate"));
        // Even with the switch on, bizclose on an order and rowclose on sm_returnapply answer
        // false.
        assertFalse(DemoRowOPHelper.needInvokeCredit("sm_salorder", "bizclose"));
        assertFalse(DemoRowOPHelper.needInvokeCredit("sm_returnapply", "rowclose"));
    }

    /** What the other module's row close does in its transaction, then after its commit. */
    private static void updateCredit(String entity, long billId, long rowId) {
        // The helper's update runs in this transaction; the after-commit step only follows once
        // the handle has closed.
        try (TXHandle tx = TX.required()) {
            DemoRowOPHelper.updateCredit(entity, Collections.singleton(billId), Collections.singleton(rowId), "billentry", "rowclose");
        }
        Operations.afterCommit();
    }
}
