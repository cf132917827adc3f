/*
 * Drives the credit recalculation form and its journal preview. recalData prepares the strategy
 * filter, an audited order 51, the permission and two existing journals. selectArchive opens the
 * form and selects archive 91 from 2026-01-01, and recalculated then runs the task to its end.
 * Tests read the before and after balances, the journals kept or written on confirm, the preview
 * lines, and the refusals for the licence and for an empty selection.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.FormView;
import stubs.Forms;
import stubs.Jobs;

/** The credit recalculation form (ccm_credit_recal) and its journal preview (ccm_recaljouralpreview). */
class CreditRecalFormTest extends CreditTestBase {

    /**
     * Strategy 71 recalculates audited sales orders and order 51 (600) is audited; the user holds the recalculation
     * permission item in every organisation; archive 91 has a journal of 100 dated before 2026-01-01 and a stale one
     * of 999 after it.
     */
    static void recalData() {
        // Strategy 71 and order 51 are changed and saved together, so only bills in status C are
        // recalculated, order 51 among them.
        DynamicObject strategy = BusinessDataServiceHelper.load("ccm_billstrategy", "id", new QFilter("id", "=", 71L).toArray())[0];
        strategy.set("recalbillfilterjson_tag", "{\"filterCondition\":{\"rows\":[{\"field\":\"billstatus\",\"value\":\"C\"}]}}");
        DynamicObject order = bills("sm_salorder", 51L)[0];
        order.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {strategy, order});
        load("perm_userperm", "[{\"user\": 1, \"app\": \"ccm\", \"entity\": \"ccm_credit_recal\", \"permitem\": \"2PW4Y+SM8SOJ\", \"allorg\": true}]");
        // Holds the fields both journals share; each record appends its id, bill number, amount
        // and date and closes its own brace.
        String journal = "{\"archiveid\": 91, \"scheme\": 81, \"direction\": \"REDUCE\", \"entityid\": \"sm_salorder\","
                + " \"createentitykey\": \"sm_salorder\", \"billop\": \"audit\", ";
        load("ccm_journaldetail", "[" + journal + "\"id\": 301, \"billno\": \"OLD\", \"amount\": 100, \"billdate\": \"2025-06-01\"},"
                + journal + "\"id\": 302, \"billno\": \"STALE\", \"amount\": 999, \"billdate\": \"2026-11-01\"}]");
    }

    /** The form behind its licence check with archive 91 searched, selected and a begin date of 2026-01-01. */
    static FormView selectArchive() {
        recalData();
        FormView form = Forms.openBehindCheck("ccm_credit_recal");
        form.setValue("dimension_f", 41L);
        form.click("btnsearch");
        // The begin date is set after the search; row 0 of the result is archive 91.
        form.setValue("begindate", Timestamp.valueOf("2026-01-01 00:00:00"));
        form.selectRows("archiveentry", 0);
        return form;
    }

    /**
     * Starts the recalculation and drives its progress for up to 20 seconds, until the task stops.
     */
    private static FormView recalculated() {
        FormView form = selectArchive();
        form.click("btnrecal");
        assertTrue(form.tickUntilStopped(20000));
        return form;
    }

    private static DynamicObjectCollection entry(FormView form, String entryKey) {
        return form.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
    }

    /** An audited balance adjustment of +300 and -100 on archive 91 (and 50 on another archive), with a stale adjustment journal. */
    @Test
    void recalculatesFromBeginDateWithAdjustmentsAndConfirmKeepsEarlierJournals() throws InterruptedException {
        // Adjustment BA-001 is audited with +300 and −100 on archive 91 and 50 on archive 93,
        // which is not being recalculated.
        load("ccm_balanceadjustment", "[{id:111, billno:'BA-001', billstatus:'C', org:100, scheme:81, currency:7, adjustdate:'2026-12-05', entry:["
            + "{id:121, archiveid:91, role0:21, roletype0:'bd_customer', amount:300},"
            + "{id:122, archiveid:91, role0:21, roletype0:'bd_customer', amount:-100},"
            + "{id:123, archiveid:93, role0:21, roletype0:'bd_customer', amount:50}]}]");
        // Journal 130 is a stale adjustment record dated after the begin date; the recalculation
        // drops it and rewrites from the adjustment bill.
        load("ccm_journaldetail", "[{id:130, scheme:81, dimension:41, dimensionvalue:'21', archiveid:91, direction:'INCREASE', amount:999, action:'ADJUST',"
            + " billop:'creditrecal', entityid:'ccm_balanceadjustment', billid:111, createentitykey:'ccm_balanceadjustment', billdate:'2026-12-05'}]");
        FormView form = recalculated();
        assertEquals(Integer.valueOf(100), form.getPercent("progressbarap"));
        DynamicObject result = entry(form, "resultentry").get(0);
        // From 1000, journal OLD's 100 is kept and the stale 999 entries are dropped. Order 51
        // then takes 600, and the adjustment adds 300 and takes 100: 1000 − 100 − 600 + 300 − 100
        // = 500.
        assertEquals(0, new BigDecimal("1000").compareTo(result.getBigDecimal("balancebefore")));
        assertEquals(0, new BigDecimal("500").compareTo(result.getBigDecimal("balanceafter")));
        // status B and the finished count are written by the task manager's raw SQL only
        DynamicObject task = QueryServiceHelper.queryOne("ccm_recaltask", "status,subtaskfinish,subtasktotal", new QFilter[0]);
        assertEquals("B", task.getString("status"));
        assertEquals(task.getInt("subtasktotal"), task.getInt("subtaskfinish"));

        // Confirming writes 500 to archive 91 and removes the task row.
        form.click("btnconfirm");
        assertEquals(0, new BigDecimal("500").compareTo(balance(91L)));
        // Sorting by bill date, then amount descending, puts the +300 line before the 100
        // reduction on the adjustment date.
        DynamicObjectCollection journals = QueryServiceHelper.query("ccm_journaldetail", "billno,billop,direction,action,dimensionvalue,amount",
            new QFilter[0], "billdate,amount desc");
        assertEquals(4, journals.size());
        assertEquals("OLD", journals.get(0).getString("billno"));
        assertEquals("SO-001", journals.get(1).getString("billno"));
        assertEquals("creditrecal", journals.get(1).getString("billop"));
        assertEquals("INCREASE/ADJUST/21", journals.get(2).getString("direction") + "/" + journals.get(2).getString("action") + "/"
            + journals.get(2).getString("dimensionvalue"));
        assertEquals(0, new BigDecimal("300").compareTo(journals.get(2).getBigDecimal("amount")));
        assertEquals("REDUCE", journals.get(3).getString("direction"));
        assertEquals(0, new BigDecimal("100").compareTo(journals.get(3).getBigDecimal("amount")));
        assertFalse(QueryServiceHelper.exists("ccm_recaltask", new QFilter[0]));
        assertTrue(form.getErrors().isEmpty(), form.getErrors().toString());
        assertTrue(Jobs.await(10000));
    }

    @Test
    void balanceClickPreviewsTheArchiveJournals() throws InterruptedException {
        FormView form = recalculated();
        // The before balance opens nothing when clicked; only the after balance links to the
        // preview.
        form.hyperLinkClick("resultentry", "balancebefore", 0);
        assertTrue(form.getShownForms().isEmpty());
        form.hyperLinkClick("resultentry", "balanceafter", 0);
        FormShowParameter shown = form.getShownForms().get(0);
        assertEquals("ccm_recaljouralpreview", shown.getFormId());

        // The preview opened from the shown parameters lists the recalculated journals OLD and
        // SO-001 without the stale entry. billop shows the operation's name, Audit, rather than
        // its key.
        FormView preview = Forms.openBehindCheck(shown);
        DynamicObjectCollection lines = entry(preview, "entry");
        assertEquals(2, lines.size());
        assertEquals("OLD", lines.get(0).getString("billno"));
        assertEquals("Audit", lines.get(0).getString("billop"));
        assertEquals("SO-001", lines.get(1).getString("billno"));
        assertEquals(0, new BigDecimal("600").compareTo(lines.get(1).getBigDecimal("amount")));
        assertEquals("Customer One", lines.get(1).getDynamicObject("role0").getString("name"));
        assertEquals("Customer", preview.getCaption("role0"));
        assertFalse(preview.isVisible("role1"));
        assertTrue(Jobs.await(10000));
    }

    @Test
    void licenceRefusesTheFormAndNothingSelectedGetsTheMessage() {
        // Without passing the licence check, the form is cancelled before any model exists.
        FormView refused = Forms.open("ccm_credit_recal");
        assertTrue(refused.isCancelled());
        assertNull(refused.getModel());
        assertEquals("licence_refused", refused.getShownForms().get(0).getFormId());

        FormView form = selectArchive();
        // Selecting no rows clears the selection made by selectArchive, so recalculation is
        // refused, the form stays on the selection tab and no task is stored.
        form.selectRows("archiveentry");
        form.click("btnrecal");
        assertEquals("请先选择要重算的档案，再重算。", form.getErrors().get(0));
        assertEquals("selecttab", form.getActiveTab("tabap"));
        assertFalse(QueryServiceHelper.exists("ccm_recaltask", new QFilter[0]));
    }
}
