// Stand-in for the host platform: what a job runs, with which parameters and for whom.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class JobInfo {
    private LocaleString name;
    private JobType jobType;
    private Map<String, Object> params;
    private String appId;
    private Lang runByLang;
    private String taskClassname;
    private long runByUserId;
    private String taskDefineId;

    public void setlName(LocaleString name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    @Override
    public String toString() {
        return appId + "/" + taskDefineId + " " + (name == null ? "" : name.getLocaleValue()) + " " + jobType + " "
                + taskClassname + " by " + runByUserId + " (" + runByLang + ")";
    }
}
