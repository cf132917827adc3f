/*
 * Drives the credit initialisation form through the FormView, Forms, Jobs and Operations stubs:
 * open, search archives by dimension and role, start the task on a selected archive, follow its
 * progress, then confirm or go back. searched and started perform those steps in that order. Each
 * test then reads the form's entries, shown forms and errors, or queries the stored archives and
 * journals. Background work is awaited after every test.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.FormView;
import stubs.Forms;
import stubs.Jobs;
import stubs.Operations;

/** The credit initialisation form: search archives, start the task, watch it, confirm or go back. */
class CreditInitFormTest extends CreditTestBase {

    @AfterEach
    void waitForBackgroundWork() throws InterruptedException {
        // Waits up to 20 seconds for the test's background jobs, so none carries on into the next
        // test's data.
        assertTrue(Jobs.await(20000));
    }

    @Test
    void initialisationGivesTheArchiveTheBalanceOfItsBills() {
        // Both orders are audited, but only order 51's credit is applied, so the form shows 400
        // before. Initialisation rebuilds from both bills: 1000 − 600 − 500 = −100.
        Operations.execute("sm_salorder", "audit", 51L, 52L);
        update(bills("sm_salorder", 51L), "audit");
        FormView form = started(searched());
        assertEquals(100, form.getPercent("progressbarap"));
        DynamicObject result = rows(form, "resultentry").get(0);
        assertEquals(0, new BigDecimal("400").compareTo(result.getBigDecimal("balancebefore")));
        assertEquals(0, new BigDecimal("-100").compareTo(result.getBigDecimal("balanceafter")));

        // Clicking the after balance opens the journal preview for archive 91, whose id is passed
        // as a string parameter.
        form.hyperLinkClick("resultentry", "balanceafter", 0);
        FormShowParameter preview = form.getShownForms().get(0);
        assertEquals("ccm_recaljouralpreview", preview.getFormId());
        assertEquals("91", preview.getCustomParam("archiveid"));

        // Confirming writes −100 to archive 91 and leaves one creditinit journal line per bill,
        // listed here by billid.
        form.click("btnconfirm");
        assertEquals(0, new BigDecimal("-100").compareTo(balance(91L)));
        List<String> lines = new ArrayList<>();
        for (DynamicObject line : QueryServiceHelper.query("ccm_journaldetail", "billid,billop,amount",
                new QFilter[] {new QFilter("archiveid", "=", 91L)}, "billid")) {
            lines.add(line.getLong("billid") + " " + line.getString("billop") + " " + line.getBigDecimal("amount").intValue());
        }
        assertEquals(List.of("51 creditinit 600", "52 creditinit 500"), lines);
    }

    @Test
    void openingTheFormTheFullWayIsRefused() {
        // Opened through every check, the form is cancelled with the licence form shown and no
        // message. With user 2 in org 100, it is cancelled for lack of the permission instead.
        FormView form = Forms.open("ccm_credit_init");
        assertTrue(form.isCancelled());
        assertEquals("licence_refused", form.getShownForms().get(0).getFormId());
        assertNull(form.getCancelMessage());

        RequestContext.set(new RequestContext(2L, 100L));
        assertEquals("无“信用初始化”权限，请联系管理员。", Forms.open("ccm_credit_init").getCancelMessage());
    }

    @Test
    void selectionTabListsTheArchivesOfTheDimensionAndRolesAndStartNeedsASelection() {
        load("bd_customer", "[{\"id\": 22, \"number\": \"C002\", \"name\": \"Customer Two\", \"masterid\": 22}]");
        // Archive 92 is on dimension 41 for customer 22, and archive 93 on dimension 42, so the
        // search on 41 lists 91 and 92 only.
        load("ccm_archive", "[" + archive(92, 41, 22) + "," + archive(93, 42, 22) + "]");
        FormView form = searched();
        assertEquals("selecttab", form.getActiveTab("tabap"));
        assertTrue(form.isVisible("role0_f") && !form.isVisible("role1_f"));
        assertEquals("Customer", form.getCaption("role0_f"));
        assertEquals(List.of(91L, 92L), archiveIds(form));

        // Filtering role0 on customer 22 narrows the list to archive 92.
        form.setValue("role0_f", 22L);
        form.click("btnsearch");
        assertEquals(List.of(92L), archiveIds(form));

        // Starting with nothing selected shows an error and stores no recalculation task.
        form.click("btninit");
        assertEquals(List.of("请先选择要初始化的档案，再初始化。"), form.getErrors());
        assertFalse(QueryServiceHelper.exists("ccm_recaltask", new QFilter[0]));

        // the role filter of basedata without master ids lists what the dimension's archives hold
        load("ccm_role", "[{\"id\": 33, \"number\": \"org\", \"name\": \"Organisation\", \"basedata\": \"bos_org\", \"iscontroled\": true}]");
        load("ccm_dimension", "[{\"id\": 43, \"number\": \"D003\", \"name\": \"Organisation\", \"entry\": [{\"role\": 33}]}]");
        load("bos_org", "[{\"id\": 101, \"number\": \"O101\", \"name\": \"Other company\"}]");
        load("ccm_archive", "[" + archive(94, 43, 100) + "]");
        form.setValue("dimension_f", 43L);
        // bos_org records carry no master id, so the F7 filter lists the orgs the dimension's
        // archives hold: archive 94 holds 100, so org 101 is left out.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", form.beforeF7Select("role0_f").toArray(new QFilter[0]));
        assertEquals(1, orgs.size());
        assertEquals(100L, orgs.get(0).getLong("id"));
    }

    @Test
    void archiveUnderInitialisationRefusesCreditChecksUntilBack() {
        // Only order 51 is audited, so the running initialisation reports 400.
        Operations.execute("sm_salorder", "audit", 51L);
        FormView form = started(searched());
        assertEquals(0, new BigDecimal("400").compareTo(rows(form, "resultentry").get(0).getBigDecimal("balanceafter")));
        // While the unconfirmed task holds archive 91, order 52's check is refused.
        List<Map<String, Object>> refused = check(bills("sm_salorder", 52L), "audit");
        assertFalse(passed(refused));
        assertEquals("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。", refused.get(0).get("message"));

        // Going back discards the task: the balance stays 1000, no journal is written, and order
        // 52 passes again.
        form.click("btnpre");
        assertEquals("selecttab", form.getActiveTab("tabap"));
        assertEquals(0, new BigDecimal("1000").compareTo(balance(91L)));
        assertFalse(QueryServiceHelper.exists("ccm_journaldetail", new QFilter[0]));
        assertTrue(passed(check(bills("sm_salorder", 52L), "audit")));
    }

    /** The form behind its checks, archives of dimension 41 searched. */
    private static FormView searched() {
        FormView form = Forms.openBehindCheck("ccm_credit_init");
        form.setValue("dimension_f", 41L);
        form.setValue("begindate", java.sql.Date.valueOf("2026-01-01"));
        form.click("btnsearch");
        return form;
    }

    /** Selects the first archive, starts and follows the progress until the task ends. */
    private static FormView started(FormView form) {
        // Only the first archive row is selected. tickUntilStopped then drives the progress for up
        // to 20 seconds and must end with no errors.
        form.selectRows("archiveentry", 0);
        form.click("btninit");
        assertTrue(form.tickUntilStopped(20000));
        assertEquals(List.of(), form.getErrors());
        return form;
    }

    private static DynamicObjectCollection rows(FormView form, String entry) {
        return form.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
    }

    private static List<Long> archiveIds(FormView form) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows(form, "archiveentry")) {
            ids.add(row.getLong("archiveid"));
        }
        return ids;
    }

    /**
     * Builds archive record text on scheme 81 with quota and balance 800; the customer id serves
     * as both the dimension value and role0.
     */
    private static String archive(long id, long dimension, long customer) {
        return "{\"id\": " + id + ", \"billno\": \"A" + id + "\", \"scheme\": 81, \"dimension\": " + dimension
                + ", \"dimensionvalue\": \"" + customer + "\", \"role0\": " + customer + ", \"roletype0\": \"bd_customer\","
                + " \"quota\": 800, \"balance\": 800, \"archivetype\": \"normal\", \"quotatype\": \"amount\","
                + " \"effectstate\": \"ISEFFECT\", \"begindate\": \"2020-01-01\", \"enddate\": \"2099-12-31\"}";
    }
}
