/*
 * Keeps recalculation locks as rows of the ccm_creditmutex entity, one row per credit archive
 * tagged with the recalculation task id and type, so archives under recalculation can be detected
 * by other updates. addMutex writes the rows for a task and removeMutex deletes them by task id.
 * checkMutex and getMutexArchiveIds read them. No state is held in memory; the database rows are
 * the only shared state.
 */
package kd.scmc.ccm.business.service.recal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.service.archive.CreditArchive;

public class CreditReCalMutexManager {

    private static final Log logger = LogFactory.getLog(CreditReCalMutexManager.class);

    public CreditReCalMutexManager() {
    }

    /**
     * Builds one mutex row per archive and saves them all in a single call; an empty set produces
     * an empty save. Any save failure is logged and reported to the caller with the same
     * "recalculation in progress, try later" message that checkMutex uses.
     */
    public void addMutex(long reCalTaskId, Set<Long> archiveIds, String reCalType) {
        List<DynamicObject> mutexObjs = new ArrayList<>(archiveIds.size());
        for (Long archiveId : archiveIds) {
            DynamicObject mutexObj = BusinessDataServiceHelper.newDynamicObject("ccm_creditmutex");
            mutexObj.set("taskid", reCalTaskId);
            mutexObj.set("archiveid", archiveId);
            mutexObj.set("mutexaction", reCalType);
            // The creator is the user of the current request, so the call needs a request context.
            mutexObj.set("creator", RequestContext.get().getCurrUserId());
            mutexObj.set("createtime", new Date());
            mutexObjs.add(mutexObj);
        }

        try {
            SaveServiceHelper.save(mutexObjs.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            logger.error("ccm addMutex error", e);
            throw new KDBizException(ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。", "CCM-W-132437", "scmc-ccm"));
        }
    }

    /**
     * 移除互斥信息
     *
     * @param reCalTaskId 重算任务ID
     */
    public void removeMutex(long reCalTaskId) {
        // 构造过滤器
        QFilter filter = new QFilter("taskid", "=", reCalTaskId);
        // 删除互斥信息
        DeleteServiceHelper.delete("ccm_creditmutex", filter.toArray());
    }

    /**
     * 获取互斥信用档案ID
     *
     * @return 信用档案ID列表
     */
    public Set<Long> getMutexArchiveIds() {
        Set<Long> mutexArchiveIds = new HashSet<>(16);
        // An empty filter array reads every mutex row, across all tasks.
        DynamicObjectCollection mutexes = QueryServiceHelper.query("ccm_creditmutex", "archiveid", new QFilter[0], "");
        if (mutexes != null && !mutexes.isEmpty()) {
            for (DynamicObject mutex : mutexes) {
                // Duplicates collapse: two tasks both locking archive 5 give the set {5}.
                mutexArchiveIds.add(mutex.getLong("archiveid"));
            }
        }
        return mutexArchiveIds;
    }


    /**
     * 互斥检查，正在进行信用重算或初始化，请稍后再试
     *
     * @param archives 信用档案
     */
    public void checkMutex(List<CreditArchive> archives) {
        // A null or empty list returns at once, without a query.
        if (archives == null || archives.isEmpty()) {
            return;
        }
        // 提取每个要重算的信用档案ID
        Set<Long> archiveIds = archives.stream().map(CreditArchive::getId).collect(Collectors.toSet());
        // 组装过滤器
        QFilter qFilter = new QFilter("archiveid", "in", archiveIds);
        // 检查是否存在互斥信息
        boolean hasMutex = QueryServiceHelper.exists("ccm_creditmutex", qFilter.toArray());
        if (hasMutex) {
            throw new KDBizException(ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。", "CCM-W-132437", "scmc-ccm"));
        }
    }

    /**
     * 获取互斥单据ID
     *
     * @param billIds 单据ID集合
     * @return 互斥单据ID
     */
    public Set<Long> getMutexBillIds(Set<Long> billIds) {
        // If no mutex row exists at all, the journal details are not queried and an empty set is
        // returned.
        Set<Long> mutexArchiveIds = getMutexArchiveIds();
        if (!mutexArchiveIds.isEmpty()) {
            // The bill ids are matched only against ccm_recaljournaldetail, not against which
            // archives are locked.
            QFilter filter = new QFilter("billid", "in", billIds);
            DynamicObjectCollection reCalBills = QueryServiceHelper.query("ccm_recaljournaldetail", "billid", filter.toArray());
            if (!reCalBills.isEmpty()) {
                // Bill ids repeated across journal detail rows collapse into one entry.
                return reCalBills.stream().map(bill -> bill.getLong("billid")).collect(Collectors.toSet());
            }
        }
        return new HashSet<>(0);
    }
}
