/*
 * Persists credit journals and archive balances together, and groups bills by credit scheme
 * through extension plugins. exeCreditUpdate runs inside one required transaction: it saves or
 * deletes the journal rows, then saves the archives. Any exception marks the transaction for
 * rollback and is rethrown, so journal and archive changes commit or roll back together. Each
 * persistence step runs in its own trace span.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.CreditOpTxListener;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

public class CreditUpdateHelper {
    private static final Log logger = LogFactory.getLog(CreditOpTxListener.class);
    /**
     * 更新流水和额度数据到数据库
     * */
    public static void exeCreditUpdate(List<JournalGroup> journalGroupList, List<CreditArchive> updateArchiveList, String opJournal){
        //开启事务
        try (TXHandle tx = TX.required()) {
            try {
                // Only the exact value "save" saves journals, and any other value, null included,
                // deletes them.
                if("save".equals(opJournal)){
                    saveJournals(journalGroupList);
                }else{
                    deleteJournals(journalGroupList);
                }
                saveArchives(updateArchiveList);
            } catch (Exception re) {
                // Rollback is marked before rethrowing, so a partial journal or archive write is
                // not committed.
                tx.markRollback();
                throw re;
            }
        }
    }
    /**
     * 保存流水
     *
     * @param journalGroups 流水
     */
    private static void saveJournals(List<JournalGroup> journalGroups) {
        try (TraceSpan traceSpan = Tracer.create("CreditOpTxListener", "ccm.savejournals")) {
            List<DynamicObject> dynJournals = new LinkedList<>();
            for (JournalGroup journalGroup : journalGroups) {
                for (JournalDetail journal : journalGroup.getJournals()) {
                    // Journals whose archive id is null or 0 are skipped, and the rest are saved
                    // in one batch.
                    if (journal.getArchiveId() != null && journal.getArchiveId() != 0) {
                        dynJournals.add(journal.toDynamicObject());
                    }
                }
            }
            if (!dynJournals.isEmpty()) {
                SaveServiceHelper.save(dynJournals.toArray(new DynamicObject[0]));
                logger.info("保存流水成功");
            }
        }
    }

    /**
     * 保存额度
     *
     * @param archives 额度
     */
    private static void saveArchives(Collection<CreditArchive> archives) {
        try (TraceSpan traceSpan = Tracer.create("CreditOpTxListener", "ccm.savearchives")) {
                List<DynamicObject> rawArchives = new ArrayList<>(archives.size());
            for (CreditArchive archive : archives) {
                // One archive may contribute several raw rows, and all of them are saved in a
                // single call.
                rawArchives.addAll(archive.getRawArchives());
            }
            if (!rawArchives.isEmpty()) {
                SaveServiceHelper.save(rawArchives.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Collects the journal ids of every group into a set, so a duplicate id is deleted once, then
     * removes the matching ccm_journaldetail rows in one delete.
     */
    private static void deleteJournals(List<JournalGroup> journalGroups) {
        try (TraceSpan traceSpan = Tracer.create("CreditOpTxListener", "ccm.deletejournals")) {
            Set<Long> journalPks = new HashSet<>(16);
            for (JournalGroup journalGroup : journalGroups) {
                for(JournalDetail journal:journalGroup.getJournals()){
                    journalPks.add(journal.getJournalId());
                }
            }
            if (!journalPks.isEmpty()) {
                logger.info("delete ccm_journaldetail :id "+journalPks);
                DeleteServiceHelper.delete("ccm_journaldetail", new QFilter[]{new QFilter("id", "in", journalPks)});
            }
        }
    }

    /**
     * 获取按照额度方案分组后的分组数据
     * */
    public static Map<Long,List<DynamicObject>> getBillsGrpBySchemeMap(List<CreditScheme> creditSchemeList, List<DynamicObject> bills){
        Map<Long,List<DynamicObject>> finalMap=new HashMap<>(0);
        try{
            // Empty input returns an empty map without calling any plugin.
            if(creditSchemeList==null || creditSchemeList.isEmpty() || bills==null || bills.isEmpty()){
                return finalMap;
            }
            List<Long> schemeIds=new ArrayList<>(creditSchemeList.size());
            for(CreditScheme scheme:creditSchemeList){
                // Null schemes and schemes with id 0 are left out, and the plugin is still called
                // even if no ids remain.
                if(scheme!=null && scheme.getId()!=0){
                    schemeIds.add(scheme.getId());
                }
            }
            PluginProxy<ICcmServiceCasePlugin> pluginProxy = PluginProxy.create(null, ICcmServiceCasePlugin.class,"SCMC_CCM_SERVICE_BILLGRPBYSCHEME",null);
            List<Map<Long,List<DynamicObject>>> results = pluginProxy.callReplace(p -> p.getBillsGrpBySchemeIdsMap(schemeIds,bills));
            if(results == null || results.isEmpty()){
                return finalMap;
            }
            // When several plugins return results, the last one is used.
            finalMap=results.get(results.size()-1);
            return finalMap;
        }catch(Exception ex){
            // Any failure, including one thrown inside a plugin, is logged and rethrown as
            // KDBizException naming the scenario, with the cause's message appended.
            logger.error(ex);
            //客户化场景“%1$s”插件执行异常，请检查客户化插件。
            String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。", "CreditService_5", "scmc-ccm-business");
            msg = String.format(msg, "SCMC_CCM_SERVICE_BILLGRPBYSCHEME");
            throw new KDBizException(msg + ex.getMessage());
        }
    }
}
