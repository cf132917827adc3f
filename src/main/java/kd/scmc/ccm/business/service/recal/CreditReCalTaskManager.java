/*
 * Manages credit recalculation tasks and their subtasks. It saves task and subtask rows, converts
 * subtask parameters to and from a plain map carried by realtime scheduler jobs that run
 * CreditReCalSubTask, and tracks how many subtasks of each order are still running in the "ccm"
 * app cache. Status codes used are A (running), B (subtask done) and C (cancelled or failed).
 * Order is only assigned in createReCalSubTask, so that call must come before paramToMap and
 * dispatchSubTask for each param.
 */
package kd.scmc.ccm.business.service.recal;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;
import kd.scmc.ccm.common.util.DbUtil;

/**
 * 信用重算任务管理器
 */
public class CreditReCalTaskManager {

    /**
     * The FSTATUS <> 'C' condition keeps a cancelled task cancelled, whatever status is written
     * later.
     */
    public static final String UPDATE_TASK_STATUS = "UPDATE T_CCM_RECALTASK SET FSTATUS = ? WHERE FID = ? and FSTATUS <> 'C';";

    /**
     * The increment happens inside one UPDATE, not as a read then a write, so concurrent subtasks
     * finishing together each add one.
     */
    public static final String UPDATE_SUBTASKCOUNT = "UPDATE T_CCM_RECALTASK SET FSUBTASKFINISH = FSUBTASKFINISH + 1 WHERE FID = ?";

    public static final String UPDATE_SUBTASK_END = "UPDATE T_CCM_RECALSUBTASK SET FSTATUS = ?, FENDTIME = ? WHERE FID = ? ;";

    public static final String UPDATE_SUBTASK_START = "UPDATE T_CCM_RECALSUBTASK SET FTRACEID = ?, FDISPATCHJOBID = ?, FSTARTTIME = ? WHERE FID = ? ;";

    /**
     * 12 * 60 * 60 = 43200, used as the timeout for every running-count entry.
     */
    private int TIMEOUT = 12 * 60 * 60;
    private IAppCache appCache = AppCache.get("ccm");
    /**
     * SimpleDateFormat is not thread-safe, and this instance belongs to one manager object. The
     * pattern has second precision, so beginDate loses its milliseconds on the trip through
     * paramToMap and mapToParam.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final Log logger = LogFactory.getLog(CreditReCalTaskManager.class);

    public CreditReCalTaskManager() {
    }

    /**
     * Stores the number of subtasks started for one order of a task; subTaskRunningCountMinus
     * counts it down.
     */
    public void initTaskRunningCount(long taskId, int order, int count) {
        appCache.put(this.getCacheKey(taskId, order), count, this.TIMEOUT);
    }

    /**
     * 子任务信用重算执行次数减一
     *
     * @param taskId
     */
    public void subTaskRunningCountMinus(long taskId, int order) {
        // The distributed lock uses the cache key as its name, so concurrent decrements for the
        // same task and order are serialized around the read, decrement and write. A missing or
        // zero count is left as it is, so the value never goes below 0. Each write resets the
        // timeout.
        try (DLock dLock = DLock.create(this.getCacheKey(taskId, order))) {
            dLock.lock();
            Integer count = appCache.get(getCacheKey(taskId, order), Integer.class);
            if (count != null && count > 0) {
                count--;
                appCache.put(getCacheKey(taskId, order), count, TIMEOUT);
            }
        }
    }

    /**
     * 获取分任务正在执行的数量
     *
     * @param taskId
     */
    public Integer getSubTaskRunningCount(long taskId, int order) {
        // A missing entry, whether expired, cleared or never set, reads as 0 running.
        Integer runningCount = appCache.get(getCacheKey(taskId, order), Integer.class);
        if (runningCount == null) {
            runningCount = 0;
        }
        return runningCount;
    }

    /**
     * 清除分任务正在执行的数量
     *
     * @param taskId
     */
    public void clearSubTaskRunningCount(long taskId, int order) {
        appCache.remove(getCacheKey(taskId, order));
    }

    private String getCacheKey(long taskId, int order) {
        // Example: task 7, order 0 gives "recal_credit_7_0".
        return "recal_credit_" + taskId +"_" + order;
    }

    /**
     * 更新任务状态
     *
     * @param taskId
     * @param taskStatus
     */
    public void updateTaskStatus(long taskId, String taskStatus) {
        DbUtil.execute(DBRoute.of("scm"), UPDATE_TASK_STATUS, new Object[]{taskStatus, taskId});
    }

    public boolean isTaskRunning(long taskId) {
        // Only status A counts as running; a task in B or C, or with no row, returns false.
        QFilter filter = new QFilter("id", "=", taskId).and("status", "=", "A"); // 未取消
        return QueryServiceHelper.exists("ccm_recaltask", filter.toArray());
    }

    /**
     * Sets C on the given tasks, their subtasks and their recalculation logs, then removes the
     * running-count cache entries of every subtask order found.
     */
    public void stopTasks(Set<Long> taskIds) {
        // 设置当前任务取消
        QFilter filter = new QFilter("id", "in", taskIds);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("ccm_recaltask", "status", filter.toArray());
        if (tasks != null && tasks.length > 0) {
            for (DynamicObject task : tasks) {
                task.set("status", "C");
            }
        }
        SaveServiceHelper.update(tasks);
        // 子任务设置取消
        filter = new QFilter("taskid", "in", taskIds);
        DynamicObject[] subTasks = BusinessDataServiceHelper.load("ccm_recalsubtask", "taskid,status,order", filter.toArray());
        Set<String> cacheKeys = new HashSet<>(16);
        if (subTasks != null && subTasks.length > 0) {
            for (DynamicObject subTask : subTasks) {
                subTask.set("status", "C");
                // Keys are collected in a set, so three subtasks of task 7 with order 0 yield the
                // single key "recal_credit_7_0".
                cacheKeys.add(getCacheKey(subTask.getLong("taskid"), subTask.getInt("order")));
            }
            SaveServiceHelper.update(subTasks);
        }

        // log设置重算状态取消
        filter = new QFilter("taskid", "in", taskIds);
        DynamicObject[] reCalLogs = BusinessDataServiceHelper.load("ccm_recallog", "recstatus", filter.toArray());
        if (reCalLogs != null && reCalLogs.length > 0) {
            for (DynamicObject reCalLog : reCalLogs) {
                reCalLog.set("recstatus", "C");
            }
            SaveServiceHelper.update(reCalLogs);
        }

        if (!cacheKeys.isEmpty()) {
            for (String cacheKey : cacheKeys) {
                appCache.remove(cacheKey);
            }
        }
    }

    public void deleteJob(String dispatchTaskId) {
        // Looks up the sch_task row for this dispatch id to get its job id, then deletes that job
        // through the JobDispatcher service.
        DynamicObject dispatchTask = QueryServiceHelper.queryOne("sch_task", "job", new QFilter("id", "=", dispatchTaskId).toArray());
        JobDispatcher service = ServiceFactory.getService(JobDispatcher.class);
        service.deleteJob(dispatchTask.getString("job"));
    }

    /**
     * 构建创建子任务的参数
     * 包含分录的信息
     *
     * @param creditSchemeId 信用评估方案ID
     * @param reCalTaskId    信用重算任务ID
     * @param reCalFilters   单据实体条件过滤器
     * @param entityKey      单据实体标识
     * @param archiveId      信用档案ID
     * @param isClose        是否是关闭单据重算
     * @param beginDate      生效日期，重算之前过账的单据
     * @param isInit         是否是初始化
     * @return 创建子任务的参数
     */
    public ReCalTaskParam buildReCalSubTaskParam(long creditSchemeId, long reCalTaskId, List<QFilter> reCalFilters,
                                                 String entityKey, Long archiveId, boolean isClose, Date beginDate, boolean isInit) {
        // Starting from 1 = 1 makes an empty list give a filter that matches everything; otherwise
        // each filter is ANDed on, so [f1, f2] becomes 1 = 1 and f1 and f2.
        QFilter reCalFilter = QFilter.of("1 = 1");
        for (int i = 0; i < reCalFilters.size(); i++) {
            reCalFilter = reCalFilter.and(reCalFilters.get(i));
        }
        // 根据过滤器创建任务，任务之间互不影响
        ReCalTaskParam reCalTaskParam = new ReCalTaskParam();
        reCalTaskParam.setEntityNum(entityKey);
        reCalTaskParam.setSchemeId(creditSchemeId);
        reCalTaskParam.setReCalFilter(reCalFilter);
        reCalTaskParam.setTaskId(reCalTaskId);
        reCalTaskParam.setCloseReCal(isClose);
        // 全局唯一ID
        reCalTaskParam.setSubTaskId(DB.genGlobalLongId()); // 方案和实体ID可以重复，因为任务ID不同
        reCalTaskParam.setArchiveId(archiveId);
        reCalTaskParam.setBeginDate(beginDate);
        reCalTaskParam.setInit(isInit);
        return reCalTaskParam;
    }

    /**
     * 派发子任务
     *
     * @param reCalTaskParam 重算任务参数
     */
    public void dispatchSubTask(ReCalTaskParam reCalTaskParam) {
        // Builds a realtime job whose parameters are the map from paramToMap and whose task class
        // is CreditReCalSubTask. It runs as the current user and language. The parent task id, as
        // a string, is the task define id.
        JobInfo job = new JobInfo();
        job.setlName(new LocaleString("credit recalculate"));
        job.setJobType(JobType.REALTIME);
        job.setParams(paramToMap(reCalTaskParam));
        job.setAppId("ccm");
        job.setRunByLang(Lang.get());/* 运行时语言 */
        job.setTaskClassname(CreditReCalSubTask.class.getName());
        job.setRunByUserId(RequestContext.get().getCurrUserId());/*运行时用户*/
        job.setTaskDefineId(reCalTaskParam.getTaskId() + "");
        JobClient.dispatch(job);
    }

    /**
     * 将MAP转换成重算任务参数
     *
     * @param paramMap 任务参数
     * @return
     */
    public ReCalTaskParam mapToParam(Map<String, Object> paramMap) {
        // Inverts paramToMap: each cast expects the type paramToMap put under that key. The filter
        // comes back from its serialized string, and beginDate is parsed with the same pattern; a
        // parse error is logged and thrown as KDBizException.
        ReCalTaskParam reCalTaskParam = new ReCalTaskParam();
        reCalTaskParam.setEntityNum((String) paramMap.get("entityNum"));
        reCalTaskParam.setReCalFilter(QFilter.fromSerializedString((String) paramMap.get("reCalFilter")));
        reCalTaskParam.setSchemeId((Long) paramMap.get("schemeId"));
        reCalTaskParam.setTaskId((Long) paramMap.get("taskId"));
        reCalTaskParam.setSubTaskId((Long) paramMap.get("subTaskId"));
        reCalTaskParam.setCloseReCal((Boolean) paramMap.get("isCloseReCal"));
        reCalTaskParam.setArchiveId((Long) paramMap.get("archiveId"));
        reCalTaskParam.setOrder((Integer) paramMap.get("order"));
        try {
            reCalTaskParam.setBeginDate(df.parse((String) paramMap.get("beginDate")));
        } catch (ParseException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
        reCalTaskParam.setInit((Boolean) paramMap.get("isInit"));
        return reCalTaskParam;
    }

    /**
     * 将重算任务参数转换成MAP
     *
     * @param reCalTaskParam 重算任务参数
     * @return Map
     */
    public Map<String, Object> paramToMap(ReCalTaskParam reCalTaskParam) {
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("entityNum", reCalTaskParam.getEntityNum());
        // The filter travels in serialized form so that mapToParam can rebuild it with
        // QFilter.fromSerializedString.
        paramMap.put("reCalFilter", reCalTaskParam.getReCalFilter().toSerializedString());
        paramMap.put("schemeId", reCalTaskParam.getSchemeId());
        paramMap.put("taskId", reCalTaskParam.getTaskId());
        paramMap.put("subTaskId", reCalTaskParam.getSubTaskId());
        paramMap.put("isCloseReCal", reCalTaskParam.isCloseReCal());
        paramMap.put("archiveId", reCalTaskParam.getArchiveId());
        // Carries the order to the subtask, which needs it for its running-count key.
        paramMap.put("order", reCalTaskParam.getOrder());
        paramMap.put("beginDate", df.format(reCalTaskParam.getBeginDate()));
        paramMap.put("isInit", reCalTaskParam.isInit());
        return paramMap;
    }

    /**
     * 创建任务
     *
     * @param reCalTaskId 重算任务ID
     * @param orderMap    重算子任务参数: int 优先级
     * @param beginDate   生效日期，重算之前过账的单据
     * @param reCalType   任务类型
     */
    public void createReCalTask(long reCalTaskId, Map<Integer, List<ReCalTaskParam>> orderMap, Date beginDate, String reCalType) {
        // Totals the subtasks over all orders, e.g. {0: [a, b], 1: [c]} gives 3; subtaskfinish
        // starts at 0 and updateTaskEnd raises it by one per finished subtask.
        int subTaskCount = 0;
        for (List<ReCalTaskParam> params : orderMap.values()) {
            subTaskCount += params.size();
        }

        DynamicObject reCalTask = BusinessDataServiceHelper.newDynamicObject("ccm_recaltask");
        reCalTask.set("id", reCalTaskId);
        reCalTask.set("subtasktotal", subTaskCount);
        reCalTask.set("subtaskfinish", 0);
        reCalTask.set("status", "A");
        reCalTask.set("creator", RequestContext.get().getCurrUserId());
        reCalTask.set("begindate", beginDate);
        reCalTask.set("tasktype", reCalType);
        SaveServiceHelper.save(new DynamicObject[]{reCalTask});
    }

    /**
     * 创建子任务
     *
     * @param orderMap 重算子任务参数: int 优先级
     */
    public void createReCalSubTask(Map<Integer, List<ReCalTaskParam>> orderMap) {
        List<DynamicObject> reCalSubTasks = new ArrayList<>(16);
        // Keys are read as 0 to size - 1, so orderMap keys must run from 0 without gaps. With keys
        // {1, 2}, get(0) returns null and the loop over it throws.
        for (int i = 0; i < orderMap.size(); i++) {
            List<ReCalTaskParam> reCalTaskParams = orderMap.get(i);
            for (ReCalTaskParam reCalTaskParam : reCalTaskParams) {
                DynamicObject reCalSubTask = getReCalSubTaskObj(reCalTaskParam);
                reCalSubTask.set("order", i);
                // Writing the order back into the param is what lets paramToMap pass it to the
                // job.
                reCalTaskParam.setOrder(i);
                reCalSubTasks.add(reCalSubTask);
            }
        }
        SaveServiceHelper.save(reCalSubTasks.toArray(new DynamicObject[0]));
    }
    
    private DynamicObject getReCalSubTaskObj(ReCalTaskParam reCalSubTaskParam) {
        DynamicObject reCalSubTask = BusinessDataServiceHelper.newDynamicObject("ccm_recalsubtask");
        reCalSubTask.set("id", reCalSubTaskParam.getSubTaskId());
        reCalSubTask.set("taskid", reCalSubTaskParam.getTaskId());
        // Stores the readable toString form of the filter for display; the job itself carries the
        // serialized form.
        reCalSubTask.set("recalfilter_tag", reCalSubTaskParam.getReCalFilter().toString());
        reCalSubTask.set("isclose", reCalSubTaskParam.isCloseReCal());
        reCalSubTask.set("scheme", reCalSubTaskParam.getSchemeId());
        reCalSubTask.set("entity", reCalSubTaskParam.getEntityNum());
        reCalSubTask.set("archiveid", reCalSubTaskParam.getArchiveId());
        reCalSubTask.set("status", "A");
        return reCalSubTask;
    }

    /**
     * 更新任务
     *
     * @param reCalTaskId
     * @param isSuccess
     */
    public void updateTaskEnd(long reCalTaskId, boolean isSuccess) {
        // The finished count rises on success and on failure alike; a failure also sets the task
        // to C, which stops later subtasks at isTaskRunning.
        DbUtil.execute(DBRoute.of("scm"), UPDATE_SUBTASKCOUNT, new Object[]{reCalTaskId});
        // 如果发生错误，则更新任务状态，阻止重算
        if (!isSuccess) {
            updateTaskStatus(reCalTaskId, "C");
        }
    }

    /**
     * 子任务执行完成，更新子任务信息
     *
     * @param subTaskId
     * @param isSuccess
     */
    public void updateSubTaskEnd(long subTaskId, boolean isSuccess) {
        String status;
        if (isSuccess) {
            status = "B";
        } else {
            status = "C"; // Cancel
        }
        // B marks success and C failure; the end time is the current server time.
        DbUtil.execute(DBRoute.of("scm"), UPDATE_SUBTASK_END, new Object[]{status, new Date(), subTaskId});
    }

    /**
     * 更新子任务信息，用于记录
     *
     * @param traceId
     * @param subTaskId
     * @param dispatchTaskId
     */
    public void updateSubTaskStart(String traceId, long subTaskId, String dispatchTaskId) {
        // Records which trace and scheduler run handled the subtask, plus its start time.
        DbUtil.execute(DBRoute.of("scm"), UPDATE_SUBTASK_START, new Object[]{traceId, dispatchTaskId, new Date(), subTaskId});
    }

    /**
     * 移除任务信息
     *
     * @param taskId
     */
    public void removeTaskInfo(long taskId) {
        // Deletes the task row and all of its subtask rows; the cache counts and mutex rows are
        // not touched.
        QFilter qFilter = new QFilter("id", "=", taskId);
        DeleteServiceHelper.delete("ccm_recaltask", qFilter.toArray());

        qFilter = new QFilter("taskid", "=", taskId);
        DeleteServiceHelper.delete("ccm_recalsubtask", qFilter.toArray());
    }

    /**
     * 移除分任务信息
     *
     * @param subTaskId
     */
    public void removeSubTaskInfo(long subTaskId) {
        // Deletes only this subtask's row; the parent task row is left.
        QFilter qFilter = new QFilter("id", "=", subTaskId);
        DeleteServiceHelper.delete("ccm_recalsubtask", qFilter.toArray());
    }
}
