/*
 * Reads credit journal rows and groups them by the bill that created them. Rows come from
 * ccm_journaldetail and, for recalculation, also from ccm_recaljournaldetail. Each public loader
 * builds its own filters, joins the shared field list from getJournalSelectors, runs one or two
 * queries, and passes the rows to readJournals. readJournals turns each row into a JournalDetail
 * through dymToJournal and collects the rows into one JournalGroup per creating bill id. The class
 * keeps no state between calls, so the loaders can be called in any order.
 */
package kd.scmc.ccm.business.service.journal.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;

/**
 * @desc 读取授信台账
 **/
public class JournalReader {

    /**
     * 加载生单占授信台账
     */
    public List<JournalGroup> loadCreateJournals(CreditScheme scheme, String mainEntityKey, Set<String> ops,
            Boolean closeOp, Set<Long> mainBillIds, Set<Long> operateEntryIds) {
        // 单据id过滤
        QFilter billIdFilter = new QFilter("createbillid", "in", mainBillIds);
        // 主实体标识过滤
        QFilter entityFilter = new QFilter("createentitykey", "=", mainEntityKey);
        // 台账操作标记
        String action = closeOp ? "CLOSE" : "UPDATE";
        // A true closeOp selects CLOSE journals and a false one selects UPDATE journals; because
        // the parameter is a boxed Boolean, passing null throws a NullPointerException when it is
        // unboxed here.
        QFilter actionFilter = new QFilter("action", "=", action);
        // 单据操作
        ops.add("creditinit");
        // Journals written by credit initialization and recalculation also match. The two
        // operation names are added to the caller's own set, so the set must be mutable and the
        // caller will see both entries afterwards.
        ops.add("creditrecal");
        QFilter opFilter = new QFilter("billop", "in", ops);
        QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
        // Every returned row must pass all of these filters; the operation filter uses the widened
        // ops set.
        QFilter[] journalFilters = {actionFilter, billIdFilter, entityFilter, opFilter, schemeFilter};
        // The entry filter is added only for a non-empty set; null or empty means every entry of
        // the listed bills. A new, longer array is built because Java arrays cannot grow.
        if (operateEntryIds != null && operateEntryIds.size() > 0) {
            QFilter entryIdFilter = new QFilter("createentryid", "in", operateEntryIds);
            journalFilters = new QFilter[] {actionFilter, billIdFilter, entityFilter, opFilter, schemeFilter, entryIdFilter};
        }
        String selectors = String.join(",", getJournalSelectors());
        // The rows are sorted by id in descending order, so newer ids come first. readJournals
        // keeps that order inside each group, and groups appear in the order of their first row.
        DynamicObjectCollection rawJournals =
            QueryServiceHelper.query("ccm_journaldetail", selectors, journalFilters,
                "id desc");

        List<JournalGroup> journalGroups = readJournals(scheme, rawJournals);

        // Returns a fresh list that the caller may change freely.
        return new ArrayList<>(journalGroups);
    }

    /**
     * 加载生单占授信占用源单据台账
     *
     * @param scheme  授信方案
     * @param mainEntityKey  主单标识key
     * @param mainBillIds 主单单据Ids
     * @param operateEntryIds 更新的物料分录Id
     * @return {@link List<JournalGroup>}
     */
    public List<JournalGroup> loadReturnSrcJournals(CreditScheme scheme, String mainEntityKey, Set<Long> mainBillIds, Set<Long> operateEntryIds) {
        // Uses a list instead of a fixed array, so the optional entry filter can be appended
        // without rebuilding the other filters.
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("createbillid", "in", mainBillIds));
        filters.add(new QFilter("createentitykey", "=", mainEntityKey));
        filters.add(new QFilter("scheme", "=", scheme.getId()));
        // Keeps only rows whose owning bill differs from the creating bill, that is, rows that the
        // creating bill posted against a source bill. Example: a row created by bill 100 on source
        // bill 50 is kept, and a row where both ids are 100 is dropped.
        filters.add(QFilter.of("createbillid != billid"));
        if (operateEntryIds != null && operateEntryIds.size() > 0) {
            filters.add(new QFilter("createentryid", "in", operateEntryIds));
        }
        String selectors = String.join(",", getJournalSelectors());
        // No sort order is given, so the order of rows, and with it the order of groups, is
        // whatever the query returns.
        DynamicObjectCollection rawJournals =
            QueryServiceHelper.query("ccm_journaldetail", selectors, filters.toArray(new QFilter[0]));

        List<JournalGroup> journalGroups = readJournals(scheme, rawJournals);
        return new ArrayList<>(journalGroups);
    }

    /**
     * 查询指定单据所有授信台账
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String mainEntityKey, Set<Long> mainBillIds,Set<Long> operateEntryIds) {
        // These filters use the owning bill columns (billid, entityid) rather than the create*
        // columns. The result is every journal posted to these bills, whoever created it.
        // readJournals still groups by createbillid, so one owning bill can produce several
        // groups.
        QFilter billIdFilter = new QFilter("billid", "in", mainBillIds);
        QFilter entityFilter = new QFilter("entityid", "=", mainEntityKey);
        QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
        QFilter[] journalFilters = {billIdFilter, entityFilter, schemeFilter};
        if (operateEntryIds != null && operateEntryIds.size() > 0) {
            // entryid here is the owning bill's entry, unlike createentryid in the other loaders.
            QFilter entryIdFilter = new QFilter("entryid", "in", operateEntryIds);
            journalFilters = new QFilter[] {billIdFilter, entityFilter, schemeFilter, entryIdFilter};
        }
        String selectors = String.join(",", getJournalSelectors());
        DynamicObjectCollection rawJournals = QueryServiceHelper.query("ccm_journaldetail", selectors, journalFilters);

        List<JournalGroup> journalGroups = readJournals(scheme, rawJournals);

        return new ArrayList<>(journalGroups);
    }

    /**
     * 加载指定生单占授信单据的调整台账
     */
    public List<JournalGroup> loadAdjustJournals(CreditScheme scheme, String mainEntityKey, Set<String> ops,
        Set<Long> mainBillIds) {
        // Selects ADJUST journals created by the given bills, with no entry filter, so all entries
        // of each bill are included.
        QFilter billIdFilter = new QFilter("createbillid", "in", mainBillIds);
        QFilter entityFilter = new QFilter("createentitykey", "=", mainEntityKey);
        // 台账操作标记
        String action = "ADJUST";
        // 单据操作
        ops.add("creditinit");
        // As in loadCreateJournals, the two operation names are added to the caller's set, which
        // therefore must be mutable.
        ops.add("creditrecal");
        QFilter actionFilter = new QFilter("action", "=", action);
        QFilter opFilter = new QFilter("billop", "in", ops);
        QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
        QFilter[] journalFilters = {actionFilter, billIdFilter, entityFilter, opFilter, schemeFilter};
        String selectors = String.join(",", getJournalSelectors());
        DynamicObjectCollection rawJournals =
            QueryServiceHelper.query("ccm_journaldetail", selectors, journalFilters);

        List<JournalGroup> journalGroups = readJournals(scheme, rawJournals);

        return new ArrayList<>(journalGroups);
    }

    /**
     * 加载重算台账
     *
     * @param param    重算参数
     * @param scheme   方案
     * @param mainBillIds 主单单据Id
     * @param operateEntryIds 更新的物料分录Id
     */
    public List<JournalGroup> loadReCalJournals(ReCalTaskParam param, CreditScheme scheme,Set<Long> mainBillIds,Set<Long> operateEntryIds) {
        // 重算单据实体标识
        String entityNum = param.getEntityNum();
        // 重算任务id
        long taskId = param.getTaskId();
        // 重算开始日期
        Date beginDate = param.getBeginDate();
        // 单据id过滤
        QFilter billIdFilter = new QFilter("billid", "in", mainBillIds);
        // 主实体标识过滤
        QFilter entityFilter = new QFilter("entityid", "=", entityNum);
        // 非重算台账过滤
        QFilter beginDateFilter = new QFilter("billdate", "<", beginDate);
        // 方案
        QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
        // 任务id过滤
        QFilter taskFilter = new QFilter("taskid", "=", taskId);

        // Builds two filter sets. Regular journals dated before the recalculation begin date are
        // kept as they stand, and journals on or after that date are replaced by rows that this
        // recalculation task has written to ccm_recaljournaldetail.
        List<QFilter> journalFilters = new ArrayList<>(Arrays.asList(billIdFilter, entityFilter, schemeFilter, beginDateFilter));
        List<QFilter> reCalJournalFilters = new ArrayList<>(Arrays.asList(billIdFilter, entityFilter, taskFilter, schemeFilter));
        // The same entry filter object is added to both lists, so both queries cover the same
        // entries.
        if (operateEntryIds != null && operateEntryIds.size() > 0) {
            QFilter entryIdFilter = new QFilter("entryid", "in", operateEntryIds);
            journalFilters.add(entryIdFilter);
            reCalJournalFilters.add(entryIdFilter);
        }
        String selectors = String.join(",", getJournalSelectors());
        DynamicObjectCollection rawJournals = new DynamicObjectCollection();
        // Both queries use the same field list, so ccm_recaljournaldetail must have every field
        // that getJournalSelectors names.
        DynamicObjectCollection journals = QueryServiceHelper.query("ccm_journaldetail", selectors, journalFilters.toArray(new QFilter[]{}));
        // 查询重算台账
        DynamicObjectCollection reCalJournals =
            QueryServiceHelper.query("ccm_recaljournaldetail", selectors, reCalJournalFilters.toArray(new QFilter[]{}));
        // A null or empty result is skipped. The regular rows are added before the recalculation
        // rows, and readJournals keeps that order inside each group.
        if (journals != null && !journals.isEmpty()) {
            rawJournals.addAll(journals);
        }
        if (reCalJournals != null && !reCalJournals.isEmpty()) {
            rawJournals.addAll(reCalJournals);
        }
        // 封装台账
        List<JournalGroup> journalGroups = readJournals(scheme, rawJournals);

        return new ArrayList<>(journalGroups);
    }

    /**
     * 封装台账详情
     */
    private List<JournalGroup> readJournals(CreditScheme scheme, Collection<DynamicObject> rawJournals) {
        // A LinkedHashMap keeps groups in the order their creating bill first appears, keyed by
        // createbillid. Example: rows from bills 7, 9 and 7 give the groups [7, 9], and group 7
        // holds two journals.
        Map<Long, JournalGroup> journalGroups = new LinkedHashMap<>();
        for (DynamicObject rawJournal : rawJournals) {
            // Each row is converted in full before grouping, so every group member carries the
            // scheme passed by the caller.
            JournalDetail journal = dymToJournal(rawJournal, scheme);

            JournalGroup journalGroup = journalGroups.get(journal.getCreateBillId());
            // The first row seen for a creating bill sets the group's scheme, bill number and
            // entity key. Later rows for the same bill are only appended.
            if (journalGroup == null) {
                journalGroup = new JournalGroup();
                journalGroup.setScheme(journal.getScheme());
                journalGroup.setMainBillId(journal.getCreateBillId());
                journalGroup.setBillNo(journal.getCreateBillNo());
                journalGroup.setMainEntityKey(journal.getCreateEntityKey());

                journalGroups.put(journal.getCreateBillId(), journalGroup);
            }
            journalGroup.getJournals().add(journal);
        }

        // Copies the values into an independent list.
        return new ArrayList<>(journalGroups.values());
    }

    /**
     * 封装台账
     */
    private JournalDetail dymToJournal(DynamicObject rawJournal, CreditScheme scheme) {
        // Maps one queried row to a JournalDetail. Each field read here must be in
        // getJournalSelectors, or the row will not contain it.
        JournalDetail journalDetail = new JournalDetail();
        // 授信方案
        journalDetail.setScheme(scheme);
        // 度量维度 + 度量维度值
        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
        // The dimension comes from the scheme. Only the value string is taken from the row.
        dimensionValue.setValue(rawJournal.getString("dimensionvalue"));
        journalDetail.setJournalId(rawJournal.getLong("id"));
        journalDetail.setDimensionValue(dimensionValue);
        // 组织
        journalDetail.setOrg(rawJournal.getLong("org"));
        // 基本数量
        journalDetail.setBaseqty(rawJournal.getBigDecimal("baseqty"));
        // 基本单位
        journalDetail.setBaseunit(rawJournal.getLong("baseunit"));
        // 释放基本数量
        journalDetail.setReleasebaseqty(rawJournal.getBigDecimal("releasebaseqty"));
        // 金额
        journalDetail.setAmount(rawJournal.getBigDecimal("amount"));
        //换算率
        journalDetail.setConversionrate(rawJournal.getBigDecimal("conversionrate"));
        //台账单位
        journalDetail.setUnit(rawJournal.getLong("unit"));
        // 原币
        journalDetail.setOriginalamount(rawJournal.getBigDecimal("originalamount"));
        // 原币单位
        journalDetail.setOriginalunit(rawJournal.getLong("originalunit"));
        // 校验类型
        journalDetail.setCheckType(rawJournal.getLong("checktype"));
        // 来源单据操作
        journalDetail.setBillOp(rawJournal.getString("billop"));
        // 额度类型
        journalDetail.setQuotaType(rawJournal.getString("quotatype"));
        // 台账的操作方式
        journalDetail.setAction(rawJournal.getString("action"));
        // 额度方向 借方（贷方）
        journalDetail.setDirection(rawJournal.getString("direction"));
        // 追踪id
        journalDetail.setTraceId(rawJournal.getString("traceid"));
        // 创建单据id
        journalDetail.setCreateBillId(rawJournal.getLong("createbillid"));
        // 创建单据no
        journalDetail.setCreateBillNo(rawJournal.getString("createbillno"));
        // 创建单据分录id
        journalDetail.setCreateEntryId(rawJournal.getLong("createentryid"));
        // 创建单据分录标识
        journalDetail.setCreateEntryKey(rawJournal.getString("createentrykey"));
        // 创建单据标识
        journalDetail.setCreateEntityKey(rawJournal.getString("createentitykey"));
        // 主单日期
        journalDetail.setBillDate(rawJournal.getDate("billdate"));
        // 记账日期
        journalDetail.setCreateTime(rawJournal.getDate("createtime"));
        // 记录创建人
        journalDetail.setCreator(rawJournal.getLong("creator"));
        // 记录类型
        journalDetail.setJournalType(rawJournal.getString("journaltype"));
        // 原来追踪台账id
        journalDetail.setSrcJournalId(rawJournal.getLong("srcjournalid"));

        // These fields describe the bill that owns the journal row, as opposed to the create*
        // fields, which describe the bill that created it.
        journalDetail.setEntityId(rawJournal.getString("entityid"));

        journalDetail.setBillNO(rawJournal.getString("billno"));

        journalDetail.setBillId(rawJournal.getLong("billid"));

        journalDetail.setEntryKey(rawJournal.getString("entrykey"));

        journalDetail.setEntryId(rawJournal.getLong("entryid"));
        // 档案id
        journalDetail.setArchiveId(rawJournal.getLong("archiveid"));
        // Returns the filled detail; fields with no matching setter call here are left unset.
        return journalDetail;
    }

    /**
     * Builds the field list shared by every query in this class, including the recalculation
     * table. When a field is added to dymToJournal it must also be added here.
     */
    private List<String> getJournalSelectors() {
        // A new list is built on each call and joined with commas by the callers. Fields are read
        // by name, so their order does not affect the mapping.
        List<String> selectors = new LinkedList<>();
        selectors.add("id");
        selectors.add("scheme");
        selectors.add("org");
        selectors.add("dimension");
        selectors.add("dimensionvalue");
        selectors.add("checktype");
        selectors.add("direction");
        selectors.add("action");
        selectors.add("billop");
        selectors.add("quotatype");
        selectors.add("originalunit");
        selectors.add("originalamount");
        selectors.add("conversionrate");
        selectors.add("unit");
        selectors.add("amount");
        selectors.add("entityid");
        selectors.add("billno");
        selectors.add("billid");
        selectors.add("entrykey");
        selectors.add("entryid");
        selectors.add("createentitykey");
        selectors.add("createbillno");
        selectors.add("createbillid");
        selectors.add("createentrykey");
        selectors.add("createentryid");
        selectors.add("billdate");
        selectors.add("baseunit");
        selectors.add("baseqty");
        selectors.add("releasebaseqty");
        selectors.add("journaltype");
        selectors.add("srcjournalid");
        selectors.add("archiveid");
        selectors.add("role0");
        selectors.add("role1");
        selectors.add("role2");
        selectors.add("role3");
        selectors.add("roletype0");
        selectors.add("roletype1");
        selectors.add("roletype2");
        selectors.add("roletype3");
        selectors.add("createtime");
        selectors.add("creator");
        selectors.add("traceid");
        return selectors;
    }
}
