// Stand-in for the host platform: the pool that runs background work and dispatched jobs, and a way to wait for it.
package stubs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public final class Jobs {
    private static final Log logger = LogFactory.getLog(Jobs.class);
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-pool-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /** Dispatched jobs not yet finished nor deleted. */
    private static final Set<String> LIVE = ConcurrentHashMap.newKeySet();
    private static final Object IDLE = new Object();
    private static int pending;

    private Jobs() {
    }

    /** Runs work on a pool thread once the caller's transaction has committed; with a job id it is skipped if deleteJob comes before it starts. */
    public static void submit(String jobId, Runnable work) {
        Db.afterTransaction(() -> start(jobId, work));
    }

    /** Runs work on a pool thread now, as a plain pool does. */
    public static void start(String jobId, Runnable work) {
        synchronized (IDLE) {
            pending++;
        }
        if (jobId != null) {
            LIVE.add(jobId);
        }
        POOL.execute(() -> {
            try {
                if (jobId == null || LIVE.contains(jobId)) {
                    work.run();
                } else {
                    logger.info("job deleted before it ran: " + jobId);
                }
            } catch (Throwable e) {
                logger.error("pool work failed" + (jobId == null ? "" : ": job " + jobId), e);
            } finally {
                if (jobId != null) {
                    LIVE.remove(jobId);
                }
                synchronized (IDLE) {
                    if (--pending == 0) {
                        IDLE.notifyAll();
                    }
                }
            }
        });
    }

    /** Waits until no pool work or job is queued or running; false when the time ran out first. */
    public static boolean await(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (IDLE) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                IDLE.wait(left);
            }
        }
        return true;
    }

    /** Deletes a job: it does not start if it has not yet, and its sch_task rows go. */
    public static class Dispatcher implements JobDispatcher {
        @Override
        public void deleteJob(String jobId) {
            LIVE.remove(jobId);
            DeleteServiceHelper.delete("sch_task", new QFilter[]{new QFilter("job", "=", jobId)});
        }
    }
}
