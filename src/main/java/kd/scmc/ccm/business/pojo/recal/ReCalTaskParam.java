/*
 * Carries the settings of one recalculation job: the entity number and QFilter that pick the bills
 * to recalculate, the scheme, task, sub-task and archive ids, a node index, a data start date and
 * two flags. It holds state only, through plain getters and setters with no checks, so unset ids
 * and order read as 0, unset flags as false and unset objects as null.
 */
package kd.scmc.ccm.business.pojo.recal;

import java.io.Serializable;
import java.util.Date;

import kd.bos.orm.query.QFilter;

public class ReCalTaskParam implements Serializable {
    //重算任务实体num
    private String entityNum;
    //构建用以重算的单据的的过滤条件
    private QFilter reCalFilter;
    //方案id
    private long schemeId;
    //任务id
    private long taskId;
    //子任务日结表id
    private long subTaskId;
    //是否是被关闭
    private boolean isCloseReCal;
    //归档日结表（日结管理）id
    private long archiveId;
    //节点下标
    private int order;
    //数据起始时间
    private Date beginDate;
    //任务初始化
    private boolean isInit;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public QFilter getReCalFilter() {
        return reCalFilter;
    }

    public void setReCalFilter(QFilter reCalFilter) {
        this.reCalFilter = reCalFilter;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public boolean isCloseReCal() {
        return isCloseReCal;
    }

    /**
     * The setter drops the is prefix, so JavaBeans tools see this flag as the property closeReCal,
     * which matches the getter isCloseReCal.
     */
    public void setCloseReCal(boolean closeReCal) {
        isCloseReCal = closeReCal;
    }

    public long getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(long archiveId) {
        this.archiveId = archiveId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the stored Date itself, not a copy, so a caller that changes it also changes this
     * parameter.
     */
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }
}
