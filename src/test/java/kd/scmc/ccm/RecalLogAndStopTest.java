/*
 * Tests the ccm_recallog list and the stop operation of recalculation tasks. The list opens with a
 * recaltype parameter, shows only logs of that type and takes its role columns from the dimension
 * of the logs it shows. The stop test starts a task from the recalculation form and holds a lock
 * so the task waits after its first batch. It stops the task, frees the lock, waits for the jobs,
 * then follows the form until it shows the failure.
 */
package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.form.ListVisible;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import stubs.FormView;
import stubs.Forms;
import stubs.Jobs;
import stubs.ListView;
import stubs.Operations;

/** The list of recalculation logs (ccm_recallog) and the operation that stops running recalculation tasks. */
class RecalLogAndStopTest extends CreditTestBase {

    private static void logs() {
        // Two logs on dimension 41 for customer 21: 401 of type RECAL and 402 of type INIT.
        load("ccm_recallog", "[{\"id\": 401, \"recaltype\": \"RECAL\", \"dimension\": 41, \"roletype0\": \"bd_customer\", \"billentry\": [{\"role0\": 21}]},"
                + "{\"id\": 402, \"recaltype\": \"INIT\", \"dimension\": 41, \"roletype0\": \"bd_customer\", \"billentry\": [{\"role0\": 21}]}]");
    }

    private static ListView list(String recalType) {
        // The recaltype open parameter decides which logs the list shows.
        return Forms.openList("ccm_recallog", Collections.singletonMap("recaltype", recalType));
    }

    private static void assertColumn(ListView list, String key, String caption, boolean visible) {
        assertEquals(visible ? ListVisible.DEFAULT.getVisible() : ListVisible.NOT.getVisible(), list.getColumn(key).getVisible());
        // A null caption skips the caption check, as for hidden columns.
        if (caption != null) {
            assertEquals(caption, list.getColumn(key).getCaption().toString());
        }
    }

    @Test
    void listShowsTheLogsOfItsTypeWithTheDimensionRoles() {
        logs();
        ListView list = list("RECAL");
        // Only 401 shows; the INIT log 402 is left out.
        assertEquals(1, list.getRows().size());
        assertEquals(401L, list.getRows().get(0).getLong("id"));
        assertEquals("Customer One", list.getRows().get(0).getString("role0.name"));
        assertColumn(list, "role0.name", "Customer", true);
        // Dimension 41 has one role, so the second role column is hidden.
        assertColumn(list, "role1.name", null, false);
    }

    @Test
    void withNoDimensionTheListShowsTheLogsAndNoRoleColumn() {
        logs();
        // The null filter deletes every dimension; the list must still open without errors.
        DeleteServiceHelper.delete("ccm_dimension", null);
        ListView list = list("RECAL");
        assertTrue(list.getErrors().isEmpty(), list.getErrors().toString());
        assertEquals(1, list.getRows().size());
        assertColumn(list, "role0.name", null, false);
    }

    @Test
    void customerDimensionIsTheDefaultAndAChosenDimensionRenamesTheColumns() {
        logs();
        // A material role, put first in a two-role dimension ahead of customer.
        load("ccm_role", "[{\"id\": 32, \"number\": \"material\", \"name\": \"Material\", \"basedata\": \"bd_material\"}]");
        load("ccm_dimension", "[{\"id\": 849832053305259008, \"number\": \"D002\", \"name\": \"Customer and material\", \"entry\": [{\"role\": 32}, {\"role\": 31}]}]");
        load("ccm_recallog", "[{\"id\": 403, \"recaltype\": \"RECAL\", \"dimension\": 849832053305259008, \"roletype0\": \"bd_material\","
                + " \"roletype1\": \"bd_customer\", \"billentry\": [{\"role0\": 11, \"role1\": 21}]}]");
        ListView list = list("RECAL");
        // Unfiltered, the list shows only log 403 and names its columns after that dimension's
        // roles in order.
        assertEquals(403L, list.getRows().get(0).getLong("id"));
        assertEquals(1, list.getRows().size());
        assertColumn(list, "role0.name", "Material", true);
        assertColumn(list, "role1.name", "Customer", true);
        assertColumn(list, "role2.name", null, false);

        // Filtering on dimension 41 returns log 401 and renames the columns after that dimension.
        DynamicObjectCollection rows = list.setFilter(new QFilter("dimension.id", "=", 41L));
        assertEquals(1, rows.size());
        assertEquals(401L, rows.get(0).getLong("id"));
        assertColumn(list, "role0.name", "Customer", true);
        assertColumn(list, "role1.name", null, false);
    }

    @Test
    void stoppingARunningTaskStopsItsSubTasksAndLogAndTheFormShowsTheFailure() throws InterruptedException {
        // Opens the recalculation form with an archive already selected.
        FormView form = CreditRecalFormTest.selectArchive();
        // the task takes the next id; its first batch's sub-tasks do their work, then wait on this lock to count themselves done
        long taskId = DB.genGlobalLongId() + 1;
        DLock firstBatch = DLock.create("recal_credit_" + taskId + "_0");
        // Taken before the click, so the first batch waits on it and the later batch cannot start.
        firstBatch.lock();
        form.click("btnrecal");
        // The page cache holds the task id, which confirms the guessed id.
        assertEquals(taskId, Long.parseLong(form.getPageCache().get("recaltaskid")));
        QFilter[] byId = new QFilter("id", "=", taskId).toArray();
        QFilter[] byTask = new QFilter("taskid", "=", taskId).toArray();
        try {
            // Sub-tasks with order 0 form the first batch.
            int firstBatchSize = QueryServiceHelper.query("ccm_recalsubtask", "id", new QFilter("taskid", "=", taskId).and("order", "=", 0).toArray()).size();
            // Polls every 20 ms for up to 10 seconds, so a stuck task makes the assertions fail
            // rather than hang the test.
            long end = System.currentTimeMillis() + 10000;
            DynamicObject task = QueryServiceHelper.queryOne("ccm_recaltask", "subtaskfinish,subtasktotal", byId);
            while (task.getInt("subtaskfinish") < firstBatchSize && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                task = QueryServiceHelper.queryOne("ccm_recaltask", "subtaskfinish,subtasktotal", byId);
            }
            assertTrue(form.tick());
            // Sub-tasks fill 90 percent of the bar by integer division; for example 2 finished of
            // 3 gives 2 × 90 / 3 = 60.
            assertEquals(Integer.valueOf(firstBatchSize * 90 / task.getInt("subtasktotal")), form.getPercent("progressbarap"));
            for (DynamicObject subTask : QueryServiceHelper.query("ccm_recalsubtask", "order,status,traceid,dispatchjobid,starttime,endtime", byTask)) {
                // First-batch sub-tasks are in status B with trace, job and times set. The rest
                // stay in A with none of these.
                boolean ran = subTask.getInt("order") == 0;
                assertEquals(ran ? "B" : "A", subTask.getString("status"));
                assertEquals(ran, !subTask.getString("traceid").isEmpty() && !subTask.getString("dispatchjobid").isEmpty());
                assertEquals(ran, subTask.getDate("starttime") != null && subTask.getDate("endtime") != null);
            }

            assertTrue(Operations.execute("ccm_recaltask", "stop", taskId).isSuccess());
            assertEquals("C", QueryServiceHelper.queryOne("ccm_recaltask", "status", byId).getString("status"));
            DynamicObjectCollection subTasks = QueryServiceHelper.query("ccm_recalsubtask", "status", byTask);
            // One sub-task beyond the first batch exists, and all of them are now C along with the
            // task and its log.
            assertEquals(firstBatchSize + 1, subTasks.size());
            subTasks.forEach(subTask -> assertEquals("C", subTask.getString("status")));
            assertEquals("C", QueryServiceHelper.queryOne("ccm_recallog", "recstatus", byTask).getString("recstatus"));
        } finally {
            // Freed in finally, so the waiting sub-tasks can end even when an assertion fails.
            firstBatch.close();
        }
        // Waits up to 10 seconds for the background jobs to finish.
        assertTrue(Jobs.await(10000));

        assertTrue(form.tickUntilStopped(5000));
        // The form ends with the failure text in red, allows going back, and disallows confirming.
        assertTrue(form.getText("progresstxt").startsWith("信用重算/初始化失败"), form.getText("progresstxt"));
        assertEquals("rgba(255,0,0,0.7)", form.getControlMetadata("progressbarap").get("fc"));
        assertTrue(form.isEnabled("btnpre"));
        assertFalse(form.isEnabled("btnconfirm"));
        assertFalse(form.isVisible("resultpanel"));
        // the stopped task stays stopped, and the next batch never started
        assertEquals("C", QueryServiceHelper.queryOne("ccm_recaltask", "status", byId).getString("status"));
        DynamicObject notRun = QueryServiceHelper.queryOne("ccm_recalsubtask", "starttime", byTask);
        assertNotNull(notRun);
        assertNull(notRun.getDate("starttime"));
    }
}
