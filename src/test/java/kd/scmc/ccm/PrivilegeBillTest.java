/*
 * Books ext_privilegebill bills against privilege archives of quota 300 for customer 21. Their
 * strategy reduces on audit and gives back on unaudit. A journal line carries the source order
 * (entityid, billid) and the privilege bill's number (createbillno), and the tests read it back by
 * createentitykey. The amount tests also show a privilege booked on order 52 lifting that order's
 * amount check against archive 91.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Privilege bills (ext_privilegebill, booked on their source sales order) against a privilege archive. */
class PrivilegeBillTest extends CreditTestBase {

    private static final String PRIVILEGE_AMOUNT = "1128062478224248832";
    private static final String PRIVILEGE_DAYS = "1251378750633804800";

    /** Scheme 8x of the given check type over customers, with archive 9x of quota 300 for customer 21. */
    private static void privilegeScheme(int n, String checkType, String quotaType) {
        // No dimension roles are listed; the privilege bill carries dimensionvalue '21' itself.
        load("ccm_entityconfig", "[{id:'ext_privilegebill', number:'ext_privilegebill', orgkey:'org', currencykey:'', billdatekey:'applydate',"
            + " baseunitkey:'', baseqtykey:'', linetypekey:''}]");
        // The ids are built from n, so n = 2 gives strategy 72, scheme 82 and archive 92, and n =
        // 3 gives 73, 83 and 93.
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
        // Sorted by amount descending, so get(0) is the largest line.
        return QueryServiceHelper.query("ccm_journaldetail", "entityid,billid,createbillno,direction,amount,quotatype,action,dimensionvalue,archiveid",
            new QFilter[] {new QFilter("createentitykey", "=", entity)}, "amount desc");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, and the message shows both values.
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
        // Worked: 300 − 200 = 100 left.
        assertAmount("100", balance(92L));

        List<Map<String, Object>> refused = check(bills("ext_privilegebill", 102L), "audit");
        assertFalse(passed(refused));
        String message = (String) refused.get(0).get("message");
        // 150 is more than the 100 left, so the message names the scheme and both amounts.
        assertTrue(message.contains("Customer privilege") && message.contains("100.00") && message.contains("150.00"), message);

        List<Map<String, Object>> released = update(bills("ext_privilegebill", 101L), "unaudit");
        // The release result is keyed by the privilege bill's own number.
        assertEquals("PB-101", released.get(0).get("billno"));
        assertTrue(journals("ext_privilegebill").isEmpty());
        // The unaudit removes the journal line and restores 300.
        assertAmount("300", balance(92L));
    }

    @Test
    void privilegeAmountBookedOnASalesOrderLiftsThatOrdersAmountCheck() {
        privilegeScheme(2, PRIVILEGE_AMOUNT, "privilegeamt");
        privilegeBill(101L, "100.005", "0");
        // Order 51 takes 600 from archive 91, leaving 400, so order 52's 500 fails its check.
        update(bills("sm_salorder", 51L), "audit");

        assertFalse(passed(check(bills("sm_salorder", 52L), "audit")));
        update(bills("ext_privilegebill", 101L), "audit");
        // With 100.005 booked on order 52 the allowance is 400 + 100.005, which covers 500.
        assertTrue(passed(check(bills("sm_salorder", 52L), "audit")));
        // The privilege occupies archive 92, so archive 91 still shows 400.
        assertAmount("400", balance(91L));
    }

    @Test
    void privilegeBillsCheckedTogetherShareTheArchiveOneAfterTheOther() {
        privilegeScheme(2, PRIVILEGE_AMOUNT, "privilegeamt");
        privilegeBill(101L, "200", "0");
        privilegeBill(102L, "150", "0");

        // Checked together, bill 101 takes 200 of 300 first, and bill 102's 150 exceeds the 100
        // left.
        List<Map<String, Object>> results = check(bills("ext_privilegebill", 101L, 102L), "audit");
        assertEquals(2, results.size());
        for (Map<String, Object> result : results) {
            // Pairs each bill's identity with failure: only PB-102 fails.
            assertEquals("PB-102".equals(result.get("billno")), Boolean.FALSE.equals(result.get("success")), result.toString());
        }
    }

    @Test
    void privilegeDaysOccupyTheDaysArchiveAndAnOverdrawnOneRefuses() {
        privilegeScheme(3, PRIVILEGE_DAYS, "privilegeday");
        // privilegedday drives the days archive; 320 is beyond the quota of 300.
        privilegeBill(103L, "5", "320");
        privilegeBill(104L, "5", "1");

        // One day fits while 300 are left.
        assertTrue(passed(check(bills("ext_privilegebill", 104L), "audit")));
        update(bills("ext_privilegebill", 103L), "audit");
        assertEquals("privilegeday", journals("ext_privilegebill").get(0).getString("quotatype"));
        // The update does not check the quota: 300 − 320 = −20.
        assertAmount("-20", balance(93L));
        // With −20 left, even one day is refused.
        assertFalse(passed(check(bills("ext_privilegebill", 104L), "audit")));
    }
}
