/*
 * Runs one credit recalculation subtask as a scheduler job. It rebuilds the parameters from the
 * job map and checks that the parent task still has status A. If it does, it records the start and
 * creates the journal details. The finally block then records the subtask result, bumps the
 * parent's finished count, decrements the running count for the subtask's order, and on success
 * removes the scheduler job and the subtask row.
 */
package kd.scmc.ccm.business.service.recal;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;

/**
 * 信用重算分任务
 */
public class CreditReCalSubTask extends AbstractTask {

    private CreditReCalTaskManager creditReCalTaskManager = new CreditReCalTaskManager();
    private CreditReCalService reCalService = new CreditReCalService();
    private static final Log logger = LogFactory.getLog(CreditReCalSubTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Stays true when the parent task is no longer running, so a cancelled task's subtask
        // still counts as finished and is cleaned up without doing any work.
        boolean isSuccess = true;
        // A failure here happens before the try, so none of the status updates or count decrements
        // in finally run.
        ReCalTaskParam reCalTaskParam = creditReCalTaskManager.mapToParam(map);
        long subTaskId = reCalTaskParam.getSubTaskId();
        long reCalTaskId = reCalTaskParam.getTaskId();
        int order = reCalTaskParam.getOrder();
        try {
            // 检查任务是否被终止，不影响其它正在进行的重算
            if (creditReCalTaskManager.isTaskRunning(reCalTaskId)) {
                // 更新子任务开始时间
                String traceId = requestContext.getTraceId();
                // this.taskId is the scheduler's id for this run; it is stored as the dispatch id
                // and passed to deleteJob below.
                creditReCalTaskManager.updateSubTaskStart(traceId, subTaskId, this.taskId);
                // 创建重算流水明细
                reCalService.createReCalJournalDetails(reCalTaskParam);
            }
        } catch (Exception e) {
            logger.error("信用重算子任务执行失败：", e);
            isSuccess = false;
            // Marks the recalculation log failed before rethrowing; updateTaskEnd in finally then
            // sets the parent to C, so sibling subtasks skip their work at the isTaskRunning
            // check.
            reCalService.updateReCalLogFail(reCalTaskId, e.getMessage());
            throw e;
        } finally {
            // 更新子任务状态
            creditReCalTaskManager.updateSubTaskEnd(subTaskId, isSuccess);
            // 更新任务中已完成的子任务数
            creditReCalTaskManager.updateTaskEnd(reCalTaskId, isSuccess);
            // 减1，表示执行完成
            creditReCalTaskManager.subTaskRunningCountMinus(reCalTaskId, order);
            // 如果成功，则删除调度作业及分任务信息
            if (isSuccess) {
                // 删除调度作业
                creditReCalTaskManager.deleteJob(this.taskId);
                // 删除分任务相关信息
                creditReCalTaskManager.removeSubTaskInfo(subTaskId);
            }
        }
    }
}
