package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;
import kd.scmc.ccm.business.service.recal.CreditReCalService;
import kd.scmc.ccm.business.service.recal.CreditReCalTaskManager;
import stubs.Jobs;

/**
 * Privilege bills (ext_privilegebill, booked on their source sales order) against a privilege archive, and balance
 * adjustment bills rebuilt by an archive's recalculation.
 */
class PrivilegeAndAdjustmentTest extends CreditTestBase {

    private static final String PRIVILEGE_AMOUNT = "1128062478224248832";
    private static final String PRIVILEGE_DAYS = "1251378750633804800";

    /** Scheme 8x of the given check type over customers, with archive 9x of quota 300 for customer 21. */
    private static void privilegeScheme(int n, String checkType, String quotaType) {
        load("ccm_entityconfig", "[{id:'ext_privilegebill', number:'ext_privilegebill', orgkey:'org', currencykey:'', billdatekey:'applydate',"
            + " baseunitkey:'', baseqtykey:'', linetypekey:''}]");
        load("ccm_billstrategy", "[{id:7" + n + ", number:'BS" + n + "', name:'Privilege', entity:'ext_privilegebill', reduceops:'audit',"
            + " increaseops:'unaudit', closeops:'', uncloseops:'', checkops:'', ischeck:true, forwardaction:'reduce', checktype:" + checkType + "}]");
        load("ccm_scheme", "[{id:8" + n + ", number:'S" + n + "', name:'Customer privilege', enable:'1', status:'C', checktype:" + checkType + ","
            + " validity:'PERPETUAL', currency:7, singlecurcontrol:true, dimension:41, orgscope:'GLOBAL', entry:[{billstrategy:7" + n + ", controlmode:'error'}]}]");
        load("ccm_archive", "[{id:9" + n + ", billno:'A" + n + "', scheme:8" + n + ", dimension:41, dimensionvalue:'21', role0:21, roletype0:'bd_customer',"
            + " unit:7, quota:300, balance:300, archivetype:'normal', quotatype:'" + quotaType + "', effectstate:'ISEFFECT', begindate:'2020-01-01', enddate:'2099-12-31'}]");
    }

    /** A privilege bill of customer 21 granted on sales order 52. */
    private static void privilegeBill(long id, String amount, String days) {
        load("ext_privilegebill", "[{id:" + id + ", billno:'PB-" + id + "', org:100, applydate:'2026-12-03', dimensionvalue:'21',"
            + " srcbillentity:'sm_salorder', srcbillno:'SO-002', srcbillid:52, privilegedamount:" + amount + ", privilegedday:" + days + "}]");
    }

    private static DynamicObjectCollection journals(String entity) {
        return QueryServiceHelper.query("ccm_journaldetail", "entityid,billid,createbillno,direction,amount,quotatype,action,dimensionvalue,archiveid",
            new QFilter[] {new QFilter("createentitykey", "=", entity)}, "amount desc");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void privilegeBillWithinItsArchiveOccupiesItOneBeyondIsRefusedAndItsReverseReleasesIt() {
        privilegeScheme(2, PRIVILEGE_AMOUNT, "privilegeamt");
        privilegeBill(101L, "200", "0");
        privilegeBill(102L, "150", "0");

        assertTrue(passed(check(bills("ext_privilegebill", 101L), "audit")));
        assertTrue(passed(update(bills("ext_privilegebill", 101L), "audit")));
        DynamicObject line = journals("ext_privilegebill").get(0);
        assertEquals("sm_salorder/52/PB-101/REDUCE/privilegeamt/92", line.getString("entityid") + "/" + line.getLong("billid") + "/"
            + line.getString("createbillno") + "/" + line.getString("direction") + "/" + line.getString("quotatype") + "/" + line.getLong("archiveid"));
        assertAmount("200", line.getBigDecimal("amount"));
        assertAmount("100", balance(92L));

        List<Map<String, Object>> refused = check(bills("ext_privilegebill", 102L), "audit");
        assertFalse(passed(refused));
        String message = (String) refused.get(0).get("message");
        assertTrue(message.contains("Customer privilege") && message.contains("100.00") && message.contains("150.00"), message);

        List<Map<String, Object>> released = update(bills("ext_privilegebill", 101L), "unaudit");
        assertEquals("PB-101", released.get(0).get("billno"));
        assertTrue(journals("ext_privilegebill").isEmpty());
        assertAmount("300", balance(92L));
    }

    @Test
    void recalculationRebuildsAnArchivesAdjustmentLinesWithTheirAmountsAndDirections() throws Exception {
        update(bills("sm_salorder", 51L), "audit");
        load("ccm_balanceadjustment", "[{id:111, billno:'BA-001', billstatus:'C', org:100, scheme:81, currency:7, adjustdate:'2026-12-05', entry:["
            + "{id:121, archiveid:91, role0:21, roletype0:'bd_customer', amount:300},"
            + "{id:122, archiveid:91, role0:21, roletype0:'bd_customer', amount:-100},"
            + "{id:123, archiveid:93, role0:21, roletype0:'bd_customer', amount:50}]}]");
        load("ccm_journaldetail", "[{id:130, scheme:81, dimension:41, dimensionvalue:'21', archiveid:91, direction:'INCREASE', amount:999, action:'ADJUST',"
            + " billop:'creditrecal', entityid:'ccm_balanceadjustment', billid:111, createentitykey:'ccm_balanceadjustment', billdate:'2026-12-05'}]");
        Date begin = Timestamp.valueOf("2026-12-05 00:00:00");
        long taskId = 5001L;
        CreditReCalService service = new CreditReCalService();
        CreditReCalTaskManager manager = new CreditReCalTaskManager();
        List<QFilter> filters = Arrays.asList(new QFilter("adjustdate", ">=", begin), new QFilter("entry.archiveid", "=", 91L),
            new QFilter("scheme", "=", 81L), new QFilter("billstatus", "=", "C"));
        ReCalTaskParam param = manager.buildReCalSubTaskParam(81L, taskId, filters, "ccm_balanceadjustment", 91L, false, begin, false);
        Map<Integer, List<ReCalTaskParam>> orders = Collections.singletonMap(0, Collections.singletonList(param));

        service.createReCalLog(taskId, "RECAL", begin, 41L, Collections.singleton(91L));
        manager.createReCalTask(taskId, orders, begin, "RECAL");
        manager.createReCalSubTask(orders);
        manager.initTaskRunningCount(taskId, 0, 1);
        manager.dispatchSubTask(param);
        assertTrue(Jobs.await(10000));
        service.updateReCalLog(taskId, Collections.singleton(91L), begin, false);
        service.confirmArchiveAndJournal(taskId, false);

        DynamicObjectCollection lines = journals("ccm_balanceadjustment");
        assertEquals(2, lines.size());
        assertEquals("INCREASE/ADJUST/21/91", lines.get(0).getString("direction") + "/" + lines.get(0).getString("action") + "/"
            + lines.get(0).getString("dimensionvalue") + "/" + lines.get(0).getLong("archiveid"));
        assertAmount("300", lines.get(0).getBigDecimal("amount"));
        assertEquals("REDUCE", lines.get(1).getString("direction"));
        assertAmount("100", lines.get(1).getBigDecimal("amount"));
        assertAmount("600", balance(91L));
    }

    @Test
    void privilegeAmountBookedOnASalesOrderLiftsThatOrdersAmountCheck() {
        privilegeScheme(2, PRIVILEGE_AMOUNT, "privilegeamt");
        privilegeBill(101L, "200", "0");
        update(bills("sm_salorder", 51L), "audit");

        assertFalse(passed(check(bills("sm_salorder", 52L), "audit")));
        update(bills("ext_privilegebill", 101L), "audit");
        assertTrue(passed(check(bills("sm_salorder", 52L), "audit")));
        assertAmount("400", balance(91L));
    }

    @Test
    void privilegeBillsCheckedTogetherShareTheArchiveOneAfterTheOther() {
        privilegeScheme(2, PRIVILEGE_AMOUNT, "privilegeamt");
        privilegeBill(101L, "200", "0");
        privilegeBill(102L, "150", "0");

        List<Map<String, Object>> results = check(bills("ext_privilegebill", 101L, 102L), "audit");
        assertEquals(2, results.size());
        for (Map<String, Object> result : results) {
            assertEquals("PB-102".equals(result.get("billno")), Boolean.FALSE.equals(result.get("success")), result.toString());
        }
    }

    @Test
    void privilegeDaysOccupyTheDaysArchiveAndAnOverdrawnOneRefuses() {
        privilegeScheme(3, PRIVILEGE_DAYS, "privilegeday");
        privilegeBill(103L, "5", "320");
        privilegeBill(104L, "5", "1");

        assertTrue(passed(check(bills("ext_privilegebill", 104L), "audit")));
        update(bills("ext_privilegebill", 103L), "audit");
        assertEquals("privilegeday", journals("ext_privilegebill").get(0).getString("quotatype"));
        assertAmount("-20", balance(93L));
        assertFalse(passed(check(bills("ext_privilegebill", 104L), "audit")));
    }
}
