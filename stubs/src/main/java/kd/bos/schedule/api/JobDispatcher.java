// Stand-in for the host platform: the service that manages dispatched jobs.
package kd.bos.schedule.api;

public interface JobDispatcher {

    void deleteJob(String jobId);
}
