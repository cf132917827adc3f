/*
 * Fills a read-only preview grid with credit journal rows for one archive and one recalculation
 * task. afterCreateNewData needs the archiveid, taskid, schemeid and recaltype parameters. It
 * first adjusts the role columns from the scheme's dimension, then builds the rows. Outside INIT
 * mode, the rows start with earlier journals dated before the task's begin date, with their
 * operation codes turned into display names. Rows from the task's recalculation journal follow.
 * getEntityType can retarget the role fields to other base data entities on a cloned entity type,
 * but only when a dimension id custom parameter is present.
 */
package kd.scmc.ccm.formplugin.recal;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 *  重算预览日志分录预览界面plugin
 */

public class ReCalJournalDetailPreviewFormPlugin extends AbstractFormPlugin {

    /**
     * Fields copied from each queried journal into an entry row; each name must exist both as a
     * selector column and as an entry field.
     */
    private static final List<String> JOURANLLISTFIELDS = Arrays.asList(new String[] {"role0", "role1", "role2", "role3",
            "entity", "billno", "direction", "originalunit", "originalamount", "unit", "amount", "action", "billop"});
    /**
     * Base data subset, written as "<field>_id" and then resolved to full objects in one batch
     * after all rows are filled.
     */
    private static final List<String> JOURANLLISTBASEDATAFIELDS =
            Arrays.asList(new String[] {"role0", "role1", "role2", "role3", "entity", "originalunit", "unit"});
    /**
     * Custom parameter name that getEntityType reads to get the dimension id.
     */
    private static final String DIMENSIONIDCACHEKEY = "dimensionidcachekey";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String archiveIdStr = (String)customParams.get("archiveid");
        String taskIdStr = (String)customParams.get("taskid");
        String schemeIdStr = (String)customParams.get("schemeid");
        String reCalType = (String)customParams.get("recaltype");
        if (StringUtils.isBlank(archiveIdStr) || StringUtils.isBlank(taskIdStr)
                || StringUtils.isBlank(schemeIdStr) || StringUtils.isBlank(reCalType)) {
            // If any parameter is blank, the form is left empty and no columns are adjusted.
            return;
        }
        Long schemeId = Long.parseLong(schemeIdStr);
        modifyDimensionColumn(schemeId);
        Long archiveId = Long.parseLong(archiveIdStr);
        Long taskId = Long.parseLong(taskIdStr);
        // Exact, case-sensitive match; in INIT mode only the task's recalculation journals are
        // shown and operation codes stay raw.
        final boolean isInit = reCalType.equals("INIT");
        buildReCalJournalList(archiveId, taskId, isInit);
    }

    private void buildReCalJournalList(Long archiveId, Long taskId, boolean isInit) {
        DynamicObjectCollection allJournals = new DynamicObjectCollection();
        // 业务操作编码到显示名称的映射
        Map<String, String> opNameMap = new HashMap<>(16);
        // 非初始化的话先查询之前的日志记录
        if (!isInit) {
            QFilter idFilter = new QFilter("id", "=", taskId);
            final DynamicObject taskObj =
                    QueryServiceHelper.queryOne("ccm_recaltask", "begindate", idFilter.toArray());
            // The task's begin date is the cutoff between old journals and recalculated ones.
            Date beginDate = taskObj.getDate("begindate");
            // Strictly earlier bill dates only, so old journals dated on the begin date itself are
            // left out.
            QFilter qFilter = new QFilter("archiveid", "=", archiveId).and("billdate", "<", beginDate);
            DynamicObjectCollection oldJournals = QueryServiceHelper.query("ccm_journaldetail", getSelector(),
                    qFilter.toArray());
            // 转化业务操作显示
            if (oldJournals != null) {
                allJournals.addAll(oldJournals);
                // Groups the distinct operations of each entity, so each entity and operation pair
                // is resolved by MetadataUtils only once.
                Map<String, Set<String>> entityOpMap = new HashMap<>(16);
                for (DynamicObject oldJournal : oldJournals) {
                    final String entity = oldJournal.getString("createentitykey");
                    final String billOp = oldJournal.getString("billop");
                    entityOpMap.computeIfAbsent(entity, k -> new HashSet<>(16)).add(billOp);
                }
                for (Map.Entry<String, Set<String>> entityOpEntry : entityOpMap.entrySet()) {
                    final String entity = entityOpEntry.getKey();
                    final Set<String> ops = entityOpEntry.getValue();
                    for (String op : ops) {
                        final String opDisplayName = MetadataUtils.getOpDisplayName(entity, op);
                        opNameMap.put(entity + "_" + op, opDisplayName);
                    }
                }
            }
        }
        // Recalculated journals are appended after the old ones, so the history rows come first in
        // the grid.
        QFilter qFilter = new QFilter("archiveid", "=", archiveId).and("taskid", "=", taskId);
        DynamicObjectCollection reCalJournals = QueryServiceHelper.query("ccm_recaljournaldetail", getSelector(),
                qFilter.toArray());
        if (reCalJournals != null) {
            allJournals.addAll(reCalJournals);
        }

        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entry");
        // Clears existing rows so that a rebuild does not duplicate entries.
        entries.clear();
        for (DynamicObject journal : allJournals) {
            final DynamicObject entry = entries.addNew();
            for (String field : JOURANLLISTFIELDS) {
                // 基础资料字段设置*_id, 最后批量加载引用
                Object fieldValue = journal.get(field);

                // 业务操作转换为显示名称
                if (!isInit && field.equals("billop")) {
                    // Looks up the display name by the same entity_op key; a missing or blank name
                    // keeps the raw operation code.
                    final String entity = journal.getString("createentitykey");
                    final String opName = opNameMap.get(entity + "_" + fieldValue);
                    if (StringUtils.isNotBlank(opName)) {
                        fieldValue = opName;
                    }
                }
                if (JOURANLLISTBASEDATAFIELDS.contains(field)) {
                    // Only the id is stored here; the loadRefence call after the loop fills in the
                    // referenced objects for every row at once.
                    entry.set(field + "_id", fieldValue);
                } else {
                    entry.set(field, fieldValue);
                }

            }
        }
        // Resolves the "_id" values of all new rows against the entry entity type in one call,
        // then refreshes the grid.
        BusinessDataServiceHelper
                .loadRefence(entries.toArray(), getModel().getDataEntityType().getAllEntities().get("entry"));
        getView().updateView("entry");
    }


    /**
     * Shared by both journal queries; entityid is aliased to entity to match the row field, and
     * createentitykey is only used for operation name lookup and never copied to rows.
     */
    private String getSelector() {
        StringBuilder selector = new StringBuilder();
        selector.append("role0,role1,role2,role3,");
        selector.append("entityid entity,");
        selector.append("billno,direction,");
        selector.append("originalunit,originalamount,");
        selector.append("unit,amount,action,billop,createentitykey");
        return selector.toString();
    }

    /**
     * 根据方案的维度, 调整分录列role0~role3的名字和是否显示
     */
    private void modifyDimensionColumn(Long schemeId) {
        ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(null);
        final CreditScheme scheme = schemeService.getCreditSchemeById(schemeId);
        // The order of the scheme dimension's roles decides which column each role takes: role i
        // goes to column "role" + i.
        List<Role> roles = scheme.getDimension().getRoles();
        // Hides all four first, then shows one per role; for example, with two roles only role0
        // and role1 are visible, captioned with those role names.
        getView().setVisible(false, new String[] {"role0", "role1", "role2", "role3"});
        for (int i = 0; i < roles.size(); i++) {
            final Role role = roles.get(i);
            final String roleName = role.getRoleName();
            BasedataEdit roleEdit = getView().getControl("role" + i);
            roleEdit.setCaption(new LocaleString(roleName));
            getView().setVisible(true, new String[] {"role" + i});
        }
    }

    /**
     * 根据维度ID设置各角色字段的基础资料类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        String dimensionIdStr = null;
        // The view can be null here, in which case no parameter is read and the original entity
        // type is kept.
        if (getView() != null) {
            final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            dimensionIdStr = (String)customParams.get(DIMENSIONIDCACHEKEY);
        }
        if (StringUtils.isBlank(dimensionIdStr)) {
            return;
        }

        MainEntityType newEntityType = null;
        try {
            // Changes are made on a clone so the original entity type passed in is left untouched.
            newEntityType = (MainEntityType)originalEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        // The dimension id comes from the custom parameter; a non-numeric value makes Long.valueOf
        // throw.
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        List<String> roleFieldKeys = mapper.getRoleFieldKeys();
        for (String roleFieldKey : roleFieldKeys) {
            String baseDataKey = mapper.getFieldBaseDataKey(roleFieldKey);
            DynamicObjectType baseDataType = EntityMetadataCache.getDataEntityType(baseDataKey);
            // For each role key, the entry's role property is pointed at the mapper's base data
            // entity and given that entity's type, so the field holds records of that entity.
            EntryProp entryProp = (EntryProp)newEntityType.getProperty("entry");
            BasedataProp roleProp = (BasedataProp)entryProp.getDynamicCollectionItemPropertyType()
                    .getProperty(roleFieldKey);
            roleProp.setBaseEntityId(baseDataKey);
            roleProp.setComplexType(baseDataType);
        }
        // The cloned type replaces the original only when a dimension id was given.
        e.setNewEntityType(newEntityType);
    }
}
