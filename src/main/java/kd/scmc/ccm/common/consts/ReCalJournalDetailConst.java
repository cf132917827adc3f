/*
 * Adds the recalculation journal's entity name and its task and subtask keys to the inherited
 * journal detail keys.
 */
package kd.scmc.ccm.common.consts;

public class ReCalJournalDetailConst extends JournalDetailConst {

	public static final String CCM_RECALJOURNALDETAIL = "ccm_recaljournaldetail";
	public static final String TASKID = "taskid";
	public static final String SUBTASKID = "subtaskid";
}
