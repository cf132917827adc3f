// Stand-in for the host platform: dispatches a job to run its task on a pool thread.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.impl.RequestContextRunnable;

public class JobClient {
    private static final Log logger = LogFactory.getLog(JobClient.class);

    /**
     * Creates the task, records its sch_task row and runs it on a pool thread as a new request of
     * the job's user; the parameters are handed over as they are (a copy of the map).
     */
    public static void dispatch(JobInfo job) {
        AbstractTask task = (AbstractTask) stubs.Registry.create(job.getTaskClassname());
        String jobId = String.valueOf(DB.genGlobalLongId());
        task.taskId = String.valueOf(DB.genGlobalLongId());
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sch_task");
        row.set("id", task.taskId);
        row.set("job", jobId);
        SaveServiceHelper.save(new DynamicObject[]{row});

        RequestContext ctx = new RequestContext(job.getRunByUserId(), RequestContext.get().getOrgId());
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
        logger.info("dispatch job " + jobId + " task " + task.taskId + ": " + job);
        stubs.Jobs.submit(jobId, new RequestContextRunnable(() -> task.execute(ctx, params), ctx));
    }
}
