/*
 * Stops the credit recalculation tasks chosen in an operation by collecting their ids inside the
 * operation's transaction and handing them to the task manager in one call.
 */
package kd.scmc.ccm.opplugin.recal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.ccm.business.service.recal.CreditReCalTaskManager;

public class CreditReCalTaskStopOp extends AbstractOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] tasks = e.getDataEntities();
		// With no selected records, the task manager is never called.
		if (tasks == null || tasks.length == 0)
			return;
		// A set sends each id only once.
		Set<Long> taskIds = new HashSet<>(tasks.length);
		for (DynamicObject task : tasks) {
			taskIds.add(task.getLong("id"));
		}
		CreditReCalTaskManager taskManager = new CreditReCalTaskManager();
		taskManager.stopTasks(taskIds);
	}
}
