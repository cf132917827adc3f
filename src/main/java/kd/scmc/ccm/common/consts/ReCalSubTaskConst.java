/*
 * Entity name, field keys and outcome status codes for a recalculation subtask, which records
 * trace and dispatch ids, start and end times, its parent task and the scheme, entity and archive
 * it covers.
 */
package kd.scmc.ccm.common.consts;

public class ReCalSubTaskConst {

	public static final String CCM_RECALSUBTASK = "ccm_recalsubtask";

    // region Subtask Status
    // 成功
    public static final String SUCCESS = "B";

    // 失败
    public static final String FAIL = "C";
    // endregion

    public static final String TRACEID = "traceid";
    public static final String DISPATCHJOBID = "dispatchjobid";
    public static final String STARTTIME = "starttime";
    /**
     * STATUS holds SUCCESS or FAIL, the same letter codes ReCalTaskConst uses for those outcomes.
     */
    public static final String STATUS = "status";
    public static final String ENDTIME = "endtime";
    public static final String TASKID = "taskid";

    public static final String RECALFILTER_TAG = "recalfilter_tag";
    public static final String ISCLOSE = "isclose";
    public static final String SCHEME = "scheme";
    public static final String ENTITY = "entity";
    public static final String ARCHIVEID = "archiveid";
    public static final String ORDER = "order";
}
