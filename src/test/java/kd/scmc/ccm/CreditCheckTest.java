/*
 * Runs credit checks and credit updates on sales orders against the data CreditTestBase provides,
 * loading extra records per test to vary schemes, strategies, dimensions and parameters. check
 * returns a list of result maps with success, message and schemeId, which passed, forScheme and
 * refusal read. update applies a bill's credit, so later checks and balance reads see the lowered
 * balance. Tests change data with load or by saving scheme 81, so every change must be in place
 * before the check it affects.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The credit check a bill operation asks for, on amount and quantity quotas. */
class CreditCheckTest extends CreditTestBase {

    /**
     * This text is expected whenever an archive or a bill is under recalculation or
     * initialisation; CreditInitFormTest asserts the same text.
     */
    private static final String RECALCULATING = "正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。";

    @Test
    void orderWithinBalancePassesAndOneOverItIsRefused() {
        assertTrue(passed(check(bills("sm_salorder", 51L), "audit")));
        // Order 51 passes; update then takes its amount from archive 91, leaving the 400 asserted
        // next.
        update(bills("sm_salorder", 51L), "audit");
        assertEquals(0, new BigDecimal("400").compareTo(balance(91L)));

        // Order 52 needs 500 against the 400 left, so it fails, and its message names the scheme
        // and both amounts.
        List<Map<String, Object>> refused = check(bills("sm_salorder", 52L), "audit");
        assertFalse(passed(refused));
        String message = (String) refused.get(0).get("message");
        assertTrue(message.contains("Customer amount") && message.contains("400.00") && message.contains("500.00"), message);
    }

    @Test
    void quantityQuotaTakesBaseQuantityBillByBill() {
        // Sets up quantity scheme 82 on the customer dimension, counting base quantity through
        // strategy 72, with archive 92 holding 8 pieces.
        load("bd_measureunits", "[{id: 5, number: 'PCS', name: 'Piece', precision: 0}]");
        load("ccm_billstrategy", "[{id: 72, number: 'BS002', name: 'Sales order qty', entity: 'sm_salorder', reduceops: 'audit',"
                + " increaseops: 'unaudit', closeops: '', uncloseops: '', checkops: '', ischeck: true, forwardaction: 'reduce',"
                + " checktype: 854843515283184640, checkentry: [{newcheckformula_tag: '{\"expression\":\"baseqty\"}'}]}]");
        load("ccm_scheme", "[{id: 82, number: 'S002', name: 'Customer quantity', enable: '1', status: 'C', checktype: 854843515283184640,"
                + " validity: 'PERPETUAL', dimension: 41, orgscope: 'GLOBAL', entry: [{billstrategy: 72, controlmode: 'error'}]}]");
        load("ccm_archive", "[{id: 92, billno: 'A002', scheme: 82, dimension: 41, dimensionvalue: '21', role0: 21, roletype0: 'bd_customer',"
                + " unit: 5, quota: 8, balance: 8, archivetype: 'normal', quotatype: 'qty', effectstate: 'ISEFFECT',"
                + " begindate: '2020-01-01', enddate: '2099-12-31'}]");

        // Both bills are checked in one call, and the balance runs from one bill to the next: an
        // available 2 in the second message means order 51 already took 6 of the 8, so order 52's
        // 5 is refused.
        List<Map<String, Object>> results = forScheme(check(bills("sm_salorder", 51L, 52L), "audit"), 82L);
        assertEquals(2, results.size());
        assertTrue(passed(results.subList(0, 1)));
        assertEquals("单据在信控方案“Customer quantity”中对应的信用数量不足，可用数量为2，本次占用数量为5。", results.get(1).get("message"));

        // over customer and material, a row whose material's master record is gone finds no archive
        load("bd_material", "[{id: 12, number: 'M002', name: 'Material Two', masterid: 13}]");
        load("ccm_role", "[{id: 33, number: 'material', name: 'Material', basedata: 'bd_material', iscontroled: true}]");
        load("ccm_dimension", "[{id: 43, number: 'D003', name: 'Customer material', entry: [{role: 31}, {role: 33}]}]");
        // Role 33 is mapped to the order's material field next to the customer, so dimension 43
        // needs both to find an archive.
        load("ccm_entityconfig", "[{id: 'sm_salorder', number: 'sm_salorder', orgkey: 'org', currencykey: 'currency', billdatekey: 'bizdate',"
                + " baseunitkey: 'baseunit', baseqtykey: 'baseqty', linetypekey: '', dimensions: [{role: 31, rolekey: 'customer'}, {role: 33, rolekey: 'material'}]}]");
        // Scheme 82 moves to dimension 43 and is saved before order 53 is loaded and checked.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(82L, "ccm_scheme");
        scheme.set("dimension", 43L);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        load("sm_salorder", "[{id: 53, billno: 'SO-003', billstatus: 'B', org: 100, currency: 7, customer: 21, bizdate: '2026-12-03',"
                + " billentry: [{id: 63, material: 12, qty: 1, baseqty: 1, amount: 100}]}]");
        assertEquals("信控方案“Customer quantity”无可用的信用档案。", refusal(forScheme(check(bills("sm_salorder", 53L), "audit"), 82L)));
    }

    @Test
    void checkRowConditionCountsMatchingRowsAndFormulaCountsItsValue() {
        load("sm_salorder", "[{id: 53, billno: 'SO-003', billstatus: 'B', org: 100, currency: 7, customer: 21, bizdate: '2026-12-03',"
                + " billentry: [{id: 63, material: 11, qty: 6, baseqty: 6, amount: 1100}, {id: 64, material: 11, qty: 5, baseqty: 5, amount: 500}]}]");
        // Order 53 has rows of qty 6 with amount 1100 and qty 5 with amount 500; the filter qty >
        // 5 keeps only the first, so 1100 is taken.
        strategy("{\"filterCondition\":{\"rows\":[{\"field\":\"qty\",\"compare\":\">\",\"value\":5}]}}", "amount");
        assertTrue(refusal(check(bills("sm_salorder", 53L), "audit")).contains("本次占用额度为¥1100.00"));

        load("bd_material", "[{id: 12, number: 'M002', name: 'Material Two', masterid: 12}]");
        load("sm_salorder", "[{id: 54, billno: 'SO-004', billstatus: 'B', org: 100, currency: 7, customer: 21, bizdate: '2026-12-03',"
                + " billentry: [{id: 65, material: 11, qty: 1, baseqty: 1, amount: 1200}, {id: 66, material: 12, qty: 1, baseqty: 1, amount: 1300}]}]");
        // Filtering on the row's material number keeps only row 66 of order 54, so 1300 is taken
        // rather than 2500.
        strategy("{\"filterCondition\":{\"rows\":[{\"field\":\"billentry.material.number\",\"value\":\"M002\"}]}}", "amount");
        assertTrue(refusal(check(bills("sm_salorder", 54L), "audit")).contains("本次占用额度为¥1300.00"));

        // The formula applies to order 52 with no filter; 1005 fits 500 × 2 + 5 for its amount of
        // 500 and quantity of 5.
        strategy("", "amount * 2 + qty");
        assertTrue(refusal(check(bills("sm_salorder", 52L), "audit")).contains("本次占用额度为¥1005.00"));
    }

    @Test
    void customerWithoutArchiveAndBillUnderRecalculationAreRefused() {
        load("bd_customer", "[{id: 22, number: 'C002', name: 'Customer Two', masterid: 22}]");
        load("sm_salorder", "[{id: 53, billno: 'SO-003', billstatus: 'B', org: 100, currency: 7, customer: 22, bizdate: '2026-12-03',"
                + " billentry: [{id: 63, material: 11, qty: 1, baseqty: 1, amount: 100}]}]");
        // Customer 22 owns no archive, so scheme 81 refuses its order instead of skipping it.
        assertEquals("信控方案“Customer amount”无可用的信用档案。", refusal(check(bills("sm_salorder", 53L), "audit")));

        // This lock is on archive 99, not on archive 91 that the customer's orders use. Order 52
        // is still refused because the recalculation journal lists it, while order 51 passes.
        load("ccm_creditmutex", "[{taskid: 1, archiveid: 99, mutexaction: 'recal'}]");
        load("ccm_recaljournaldetail", "[{billid: 52, entityid: 'sm_salorder', billno: 'SO-002'}]");
        assertEquals(RECALCULATING, refusal(check(bills("sm_salorder", 52L), "audit")));
        assertTrue(passed(check(bills("sm_salorder", 51L), "audit")));
        // A recalculation lock on archive 91, which order 51 draws on, refuses order 51 as well.
        load("ccm_creditmutex", "[{taskid: 1, archiveid: 91, mutexaction: 'recal'}]");
        assertEquals(RECALCULATING, refusal(check(bills("sm_salorder", 51L), "audit")));
    }

    @Test
    void unifiedCodeRoleChecksTheCodesArchiveWhileTheParameterControlsIt() {
        load("bd_customer", "[{id: 22, number: 'C002', name: 'Customer Two', masterid: 22}, {id: 23, number: 'C003', name: 'Customer Three', masterid: 23}]");
        // Unified code 95 groups customers 21 and 22, and code 96 holds customer 23; only code 95
        // gets an archive, of 550.
        load("ccm_cusunicode", "[{id: 95, number: 'U001', name: 'Group One', masterid: 95, entry: [{e_customer: 21}, {e_customer: 22}]},"
                + " {id: 96, number: 'U002', name: 'Group Two', masterid: 96, entry: [{e_customer: 23}]}]");
        load("ccm_role", "[{id: 32, number: 'cusunicode', name: 'Customer unified code', basedata: 'ccm_cusunicode', iscontroled: true}]");
        load("ccm_dimension", "[{id: 42, number: 'D002', name: 'Unified code', entry: [{role: 32}]}]");
        // Roles 31 and 32 both read the order's customer field, so dimension 42 finds the code
        // that contains the order's customer.
        load("ccm_entityconfig", "[{id: 'sm_salorder', number: 'sm_salorder', orgkey: 'org', currencykey: 'currency', billdatekey: 'bizdate',"
                + " baseunitkey: 'baseunit', baseqtykey: 'baseqty', linetypekey: '', dimensions: [{role: 31, rolekey: 'customer'}, {role: 32, rolekey: 'customer'}]}]");
        load("ccm_scheme", "[{id: 83, number: 'S003', name: 'Unified code amount', enable: '1', status: 'C', checktype: 854840942480333824,"
                + " validity: 'PERPETUAL', currency: 7, dimension: 42, orgscope: 'GLOBAL', entry: [{billstrategy: 71, controlmode: 'error'}]}]");
        load("ccm_archive", "[{id: 93, billno: 'A003', scheme: 83, dimension: 42, dimensionvalue: '95', role0: 95, roletype0: 'ccm_cusunicode',"
                + " unit: 7, quota: 550, balance: 550, archivetype: 'normal', quotatype: 'amount', effectstate: 'ISEFFECT',"
                + " begindate: '2020-01-01', enddate: '2099-12-31'}]");
        load("sm_salorder", "[{id: 53, billno: 'SO-003', billstatus: 'B', org: 100, currency: 7, customer: 22, bizdate: '2026-12-03',"
                + " billentry: [{id: 63, material: 11, qty: 1, baseqty: 1, amount: 500}]},"
                + " {id: 54, billno: 'SO-004', billstatus: 'B', org: 100, currency: 7, customer: 23, bizdate: '2026-12-04',"
                + " billentry: [{id: 65, material: 11, qty: 1, baseqty: 1, amount: 500}]}]");

        // Order 51 is refused against Group One's archive. Order 53 of customer 22, 500 against
        // 550, passes. Customer 23's code 96 has no archive and is refused.
        assertTrue(refusal(forScheme(check(bills("sm_salorder", 51L), "audit"), 83L)).contains("信用对象Group One，在信控方案Unified code amount"));
        assertTrue(passed(forScheme(check(bills("sm_salorder", 53L), "audit"), 83L)));
        assertEquals("信控方案“Unified code amount”无可用的信用档案。", refusal(forScheme(check(bills("sm_salorder", 54L), "audit"), 83L)));
        // Stores isctrcusunicode as false under the same app id and view type that SysParamHelper
        // reads, for org 100. After that, scheme 83 yields no result at all, neither a pass nor a
        // refusal.
        load("bos_param", "[{app: '0N6JIY2ETSPF', viewtype: '03', org: 100, key: 'isctrcusunicode', value: 'false'}]");
        assertTrue(forScheme(check(bills("sm_salorder", 54L), "audit"), 83L).isEmpty());
    }

    @Test
    void singleCurrencySchemeLeavesOtherCurrenciesOut() {
        load("bd_currency", "[{id: 8, number: 'USD', name: 'US dollar', sign: '$', amtprecision: 2}]");
        load("bd_exratetable", "[{id: 6, name: 'Rates'}]");
        load("bd_exrate", "[{exratetable: 6, srccurrency: 8, tgtcurrency: 7, effectdate: '2020-01-01', excval: 7}]");
        load("sm_salorder", "[{id: 53, billno: 'SO-003', billstatus: 'B', org: 100, currency: 8, customer: 21, bizdate: '2026-12-03',"
                + " billentry: [{id: 63, material: 11, qty: 1, baseqty: 1, amount: 200}]}]");
        // Before the change, an order in currency 8 gets no result from the currency-7 scheme.
        assertTrue(check(bills("sm_salorder", 53L), "audit").isEmpty());

        // With singlecurcontrol off and rate table 6, the order's 200 in currency 8 converts at 7
        // to 1400, which is then refused.
        changeScheme("singlecurcontrol", false, "exratetable", 6L);
        assertTrue(refusal(check(bills("sm_salorder", 53L), "audit")).contains("本次占用额度为¥1400.00"));
    }

    @Test
    void schemeThatCreatesArchivesGivesANewCustomerOneWithTheDefaultQuota() {
        load("bd_customer", "[{id: 22, number: 'C002', name: 'Customer Two', masterid: 22}]");
        load("sm_salorder", "[{id: 53, billno: 'SO-003', billstatus: 'B', org: 100, currency: 7, customer: 22, bizdate: '2026-12-03',"
                + " billentry: [{id: 63, material: 11, qty: 1, baseqty: 1, amount: 500}]}]");
        // Scheme 81 is saved to create missing archives, with a default quota of 300.
        changeScheme("autocreatearchive", true, "defaultquota", 300);

        // The created archive offers 300, so the 500 order is refused; the archive's balance still
        // reads 300 afterwards.
        assertTrue(refusal(check(bills("sm_salorder", 53L), "audit")).contains("可用额度为¥300.00"));
        // The created archive is found by scheme 81 and by the customer id as the dimension value
        // string.
        DynamicObject created = QueryServiceHelper.queryOne("ccm_archive", "balance,role0,archivetype",
                new QFilter[] {new QFilter("scheme", "=", 81L), new QFilter("dimensionvalue", "=", "22")});
        assertEquals(0, new BigDecimal("300").compareTo(created.getBigDecimal("balance")));
        assertEquals(22L, created.getLong("role0"));
        assertEquals("normal", created.getString("archivetype"));
    }

    /**
     * Reloads strategy 71 with the given check filter and formula. Both are spliced into the
     * record text without escaping, so neither may contain quotes.
     */
    private static void strategy(String condition, String formula) {
        load("ccm_billstrategy", "[{id: 71, number: 'BS001', name: 'Sales order', entity: 'sm_salorder', reduceops: 'audit', increaseops: 'unaudit',"
                + " closeops: '', uncloseops: '', checkops: '', ischeck: true, forwardaction: 'reduce', checktype: 854840942480333824,"
                + " checkentry: [{newcheckfilter_tag: '" + condition + "', newcheckformula_tag: '{\"expression\":\"" + formula + "\"}'}]}]");
    }

    /**
     * Takes field-name and value pairs, sets them on scheme 81 and saves it; an odd count throws
     * at the missing value.
     */
    private static void changeScheme(Object... fieldValues) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(81L, "ccm_scheme");
        for (int i = 0; i < fieldValues.length; i += 2) {
            scheme.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    private static List<Map<String, Object>> forScheme(List<Map<String, Object>> results, long schemeId) {
        // Filters in place, dropping every result whose schemeId is missing, not a number or a
        // different id, so the list must be mutable.
        results.removeIf(result -> !(result.get("schemeId") instanceof Number && ((Number) result.get("schemeId")).longValue() == schemeId));
        return results;
    }

    /** The message of the only failed result. */
    private static String refusal(List<Map<String, Object>> results) {
        // Drops successes in place, then requires exactly one failure; the assertion message
        // prints whatever remains.
        results.removeIf(result -> Boolean.TRUE.equals(result.get("success")));
        assertEquals(1, results.size(), String.valueOf(results));
        return (String) results.get(0).get("message");
    }
}
