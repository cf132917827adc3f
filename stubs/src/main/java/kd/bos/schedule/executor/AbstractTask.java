// Stand-in for the host platform: a task a dispatched job runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    /** The id of this run's sch_task row, set by JobClient.dispatch. */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
