/*
 * Entity name, field keys and single-letter status codes for a recalculation task. A task runs as
 * A and ends as B or C.
 */
package kd.scmc.ccm.common.consts;

public class ReCalTaskConst {

	/**
	 * Finished and total subtask counts are kept as separate fields beside status.
	 */
	public static final String SUBTASKFINISH = "subtaskfinish";
	public static final String SUBTASKTOTAL = "subtasktotal";
	public static final String STATUS = "status";
	// region Task Status
	// 重算中
	public static final String RUNNIG = "A";

	// 成功
	public static final String SUCCESS = "B";

	// 失败
	public static final String FAIL = "C";
	// endregion

	public static final String CCM_RECALTASK = "ccm_recaltask";
	public static final String CREATOR = "creator";
	public static final String RECALTASKPARAM = "recaltaskparam";
	public static final String BEGINDATE = "begindate";
	public static final String TASKTYPE = "tasktype";

}
