/*
 * Registers schemes whose strategies check sales orders on submit against the customer's
 * ar_finarbill receivables, then submits orders through the check service and compares the
 * refusals. Each strategy is tied to its scheme, and each archive to a scheme and a customer.
 * Receivables are dated relative to today, so a count of overdue days stays the same on any run.
 * Rows loaded by a test take the place of the rows of the same id from the helpers.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Credit checks of overdue days (KZFW002) and overdue amount (KZFW006): a sales order is judged by its
 * customer's receivables (ar_finarbill, due date duedate, open amount unsettleamount; only unpaid ones count).
 * The checks run on submit; the example amount scheme 81 checks on audit only, so it stays out.
 */
class OverdueCheckTest extends CreditTestBase {

    @BeforeEach
    void receivablesRegistered() {
        // Maps the receivable's customer field to role 31, the role the archives below are kept
        // for.
        load("ccm_entityconfig", "[{'id':'ar_finarbill','number':'ar_finarbill','orgkey':'org','currencykey':'currency','billdatekey':'bizdate',"
                + "'baseunitkey':'','baseqtykey':'','linetypekey':'','dimensions':[{'role':31,'rolekey':'customer'}]}]");
        // A second customer, for order 53.
        load("bd_customer", "[{'id':22,'number':'C002','name':'Customer Two','masterid':22}]");
    }

    /** Scheme 82 (strategy 72): at most 30 days overdue. */
    private static void daysScheme() {
        scheme(82, "KZFW002", "854843125875611648", "Customer overdue days", "");
        // Archive 92 gives customer 21 a quota of 30 days under scheme 82.
        archive(92, 82, 21, "days", 30);
    }

    /** Scheme 83 (strategy 73): at most 500 overdue. */
    private static void amountScheme() {
        // The extra calculateamt makes the amount strategy sum unsettleamount.
        scheme(83, "KZFW006", "854845477286320128", "Customer overdue amount", ",'calculateamt':'unsettleamount'");
        archive(93, 83, 21, "overdueamt", 500);
    }

    private static void scheme(long id, String number, String checkType, String name, String more) {
        // The strategy id is the scheme id minus 10, so scheme 82 uses 72 and 83 uses 73. The
        // strategy has no reduce or increase operations, so it only checks. The data filter keeps
        // receivables with unsettleamount above 0, which is why paid ones never count.
        load("ccm_billstrategy", "[{'id':" + (id - 10) + ",'number':'" + number + "','name':'" + name + "','entity':'sm_salorder','reduceops':'',"
                + "'increaseops':'','closeops':'','uncloseops':'','checkops':'submit','forwardaction':'reduce','checktype':" + checkType
                + ",'assingentity':'ar_finarbill','calculatedate':'duedate'" + more + ",'newdatafilter_tag':"
                + "\"{'filterCondition':{'rows':[{'field':'unsettleamount','compare':'>','value':0}]}}\"}]");
        // controlmode error makes a failed check a refusal.
        load("ccm_scheme", "[{'id':" + id + ",'number':'" + number + "','name':'" + name + "','enable':'1','status':'C','checktype':" + checkType
                + ",'validity':'PERPETUAL','currency':7,'singlecurcontrol':true,'dimension':41,'orgscope':'GLOBAL',"
                + "'entry':[{'billstrategy':" + (id - 10) + ",'controlmode':'error'}]}]");
    }

    private static void archive(long id, long scheme, long customer, String quotaType, int quota) {
        // The balance starts equal to the quota, and dimensionvalue and role0 both name the
        // customer.
        load("ccm_archive", "[{'id':" + id + ",'scheme':" + scheme + ",'dimension':41,'dimensionvalue':'" + customer + "','role0':" + customer
                + ",'roletype0':'bd_customer','quota':" + quota + ",'balance':" + quota + ",'archivetype':'normal','quotatype':'" + quotaType
                + "','effectstate':'ISEFFECT','begindate':'2020-01-01','enddate':'2099-12-31'}]");
    }

    /** A receivable due the given number of days ago (negative: not yet due). */
    private static void receivable(long id, long customer, int daysOverdue, int unsettled) {
        // The due date is today minus daysOverdue: 40 means due 40 days ago, and −10 means due in
        // 10 days.
        load("ar_finarbill", "[{'id':" + id + ",'billno':'AR-" + id + "','billstatus':'C','org':100,'currency':7,'customer':" + customer
                + ",'duedate':'" + LocalDate.now().minusDays(daysOverdue) + "','unsettleamount':" + unsettled + "}]");
    }

    /** Checks the submit of orders 51 (customer 21) and 53 (customer 22, where loaded): the refused ones' messages by bill number. */
    private static Map<String, String> submitOrders() {
        Map<String, String> refused = new HashMap<>();
        for (Map<String, Object> result : check(bills("sm_salorder", 51L, 53L), "submit")) {
            // Every result must be a refusal, so an order that passes gives no result and an empty
            // map means all orders passed.
            assertFalse(Boolean.TRUE.equals(result.get("success")), result.toString());
            refused.put((String) result.get("billno"), (String) result.get("message"));
        }
        return refused;
    }

    @Test
    void orderOfCustomerWithReceivableOverdueTooLongIsRefused() {
        daysScheme();
        receivable(201, 21, 40, 100);
        List<Map<String, Object>> results = check(bills("sm_salorder", 51L), "submit");
        assertFalse(passed(results));
        assertEquals(82L, ((Number) results.get(0).get("schemeId")).longValue());
        // Worked: 40 overdue days exceed the 30 allowed, so scheme 82 refuses and names AR-201 and
        // 40 days.
        assertEquals("信用控制管理逾期天数校验，允许逾期30天，单据“AR-201”当前已逾期40天。", results.get(0).get("message"));
    }

    @Test
    void overdueDaysCountFromTheOldestUnpaidReceivableOfEachCustomer() {
        daysScheme();
        // Customer 22 gets its own archive 94 under the same scheme.
        archive(94, 82, 22, "days", 30);
        load("sm_salorder", "[{'id':53,'billno':'SO-003','billstatus':'B','org':100,'currency':7,'customer':22,'bizdate':'2026-12-03',"
                + "'billentry':[{'id':63,'material':11,'qty':1,'baseqty':1,'amount':100}]}]");
        // Exactly 30 days is still allowed.
        receivable(201, 21, 30, 100);
        // Unsettled 0 is filtered out although it is 90 days overdue.
        receivable(202, 21, 90, 0);
        receivable(203, 22, 90, 100);
        Map<String, String> refused = submitOrders();
        // Only SO-003 is refused, on AR-203 of its own customer 22.
        assertEquals(1, refused.size(), "30 days are allowed; a paid bill and another customer's bill don't count");
        assertTrue(refused.get("SO-003").contains("AR-203"), refused.get("SO-003"));

        // A 90-day receivable with 50 open makes SO-001 refused on AR-204 with 90 days.
        receivable(204, 21, 90, 50);
        refused = submitOrders();
        assertTrue(refused.get("SO-001").contains("AR-204") && refused.get("SO-001").contains("90天"), refused.get("SO-001"));
        assertTrue(refused.get("SO-003").contains("AR-203"), refused.get("SO-003"));
    }

    @Test
    void unifiedCodesCheckedTogetherEachCountTheirOwnCustomersReceivables() {
        load("bd_customer", "[{'id':23,'number':'C003','name':'Customer Three','masterid':23}]");
        // Group 95 holds customers 21 and 23, and group 96 holds customer 22.
        load("ccm_cusunicode", "[{id: 95, number: 'U001', name: 'Group One', masterid: 95, entry: [{e_customer: 21}, {e_customer: 23}]},"
                + " {id: 96, number: 'U002', name: 'Group Two', masterid: 96, entry: [{e_customer: 22}]}]");
        load("ccm_role", "[{id: 32, number: 'cusunicode', name: 'Customer unified code', basedata: 'ccm_cusunicode', iscontroled: true}]");
        load("ccm_dimension", "[{id: 42, number: 'D002', name: 'Unified code', entry: [{role: 32}]}]");
        for (String entity : new String[] {"sm_salorder", "ar_finarbill"}) {
            // Both the order and the receivable now map their customer field to role 32, the
            // unified code.
            load("ccm_entityconfig", "[{id: '" + entity + "', number: '" + entity + "', orgkey: 'org', currencykey: 'currency', billdatekey: 'bizdate',"
                    + " baseunitkey: '', baseqtykey: '', linetypekey: '', dimensions: [{role: 32, rolekey: 'customer'}]}]");
        }
        daysScheme();
        // Reloading scheme 82 ties it to dimension 42 in place of 41.
        load("ccm_scheme", "[{id: 82, number: 'KZFW002', name: 'Unified code overdue days', enable: '1', status: 'C', checktype: 854843125875611648,"
                + " validity: 'PERPETUAL', currency: 7, singlecurcontrol: true, dimension: 42, orgscope: 'GLOBAL', entry: [{billstrategy: 72, controlmode: 'error'}]}]");
        for (int code = 95; code <= 96; code++) {
            // The loop value is both the archive id and the unified code id, so archives 95 and 96
            // each allow 30 days.
            load("ccm_archive", "[{id: " + code + ", scheme: 82, dimension: 42, dimensionvalue: '" + code + "', role0: " + code + ", roletype0: 'ccm_cusunicode',"
                    + " quota: 30, balance: 30, archivetype: 'normal', quotatype: 'days', effectstate: 'ISEFFECT', begindate: '2020-01-01', enddate: '2099-12-31'}]");
        }
        load("sm_salorder", "[{'id':53,'billno':'SO-003','billstatus':'B','org':100,'currency':7,'customer':22,'bizdate':'2026-12-03',"
                + "'billentry':[{'id':63,'material':11,'qty':1,'baseqty':1,'amount':100}]}]");
        receivable(201, 21, 60, 100);
        receivable(202, 22, 50, 100);
        receivable(203, 23, 40, 100);
        Map<String, String> refused = submitOrders();
        // SO-001 (customer 21, group 95) is judged by the oldest receivable of the group, AR-201
        // at 60 days, ahead of customer 23's AR-203 at 40.
        assertTrue(refused.get("SO-001").contains("AR-201") && refused.get("SO-001").contains("60天"), String.valueOf(refused));
        // SO-003 (customer 22, group 96) is judged only by AR-202.
        assertTrue(refused.get("SO-003").contains("AR-202"), String.valueOf(refused));
    }

    @Test
    void privilegeDaysOfTheOrderAddToTheAllowance() {
        daysScheme();
        receivable(201, 21, 40, 100);
        // Privilege-day lines use the check type PrivilegeBillTest names PRIVILEGE_DAYS. Only
        // order 51's 4 days count for SO-001, giving 30 + 4 = 34 against 40, so it is still
        // refused.
        load("ccm_journaldetail", "[{'id':301,'quotatype':'privilegeday','checktype':1251378750633804800,'entityid':'sm_salorder','billid':51,'amount':4},"
                + "{'id':302,'quotatype':'privilegeday','checktype':1251378750633804800,'entityid':'sm_salorder','billid':52,'amount':20}]");
        assertEquals("信用控制管理逾期天数校验，允许逾期30天，特批天数4天，当前已经逾期40天，逾期单据编号为AR-201。", submitOrders().get("SO-001"));

        // Six more days make 30 + 4 + 6 = 40, which is no longer beyond the 40 overdue, so the
        // order passes.
        load("ccm_journaldetail", "[{'id':303,'quotatype':'privilegeday','checktype':1251378750633804800,'entityid':'sm_salorder','billid':51,'amount':6}]");
        assertTrue(submitOrders().isEmpty());
    }

    @Test
    void overdueAmountAboveTheAllowedAmountIsRefused() {
        amountScheme();
        // Overdue amounts of 300 + 200 = 500 equal the allowed 500.
        receivable(201, 21, 10, 300);
        receivable(202, 21, 1, 200);
        // Due today is not yet overdue.
        receivable(203, 21, 0, 900);
        receivable(204, 22, 10, 900);
        assertTrue(submitOrders().isEmpty(), "500 overdue are allowed; a bill due today and another customer's bill don't count");

        // Adding 50 makes 550, which is 50 above the allowance.
        receivable(205, 21, 60, 50);
        assertEquals("单据在信控方案“Customer overdue amount”中，允许逾期额度为¥500.00，实际逾期额度为¥550.00，当前超额为¥50.00。", submitOrders().get("SO-001"));
    }

    @Test
    void customerWithoutOverdueBillsPasses() {
        daysScheme();
        amountScheme();
        // Customer 22 has no archive under these schemes, and the other two receivables are paid
        // or not yet due, so both checks pass.
        receivable(201, 22, 90, 900);
        receivable(202, 21, 90, 0);
        receivable(203, 21, -10, 900);
        assertTrue(submitOrders().isEmpty());
    }
}
