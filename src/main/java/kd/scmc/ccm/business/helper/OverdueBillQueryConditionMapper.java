/*
 * Builds the query filter and field list used to read the overdue bills of one credit scheme for a
 * set of dimension values, all inside the constructor. The filter starts as an always-true
 * condition, and AND conditions are added for org scope, single currency, the bill strategy's
 * expression and then each dimension role. The bill strategy is picked by the entity key held in
 * the current CreditContext, so that context must be set before construction. For each role the
 * dimension values become one IN condition on the matching bill field, with CUSUNICODE values
 * expanded to their customers and multi-version basedata matched through masterid. The getters
 * return the built objects themselves, not copies.
 */
package kd.scmc.ccm.business.helper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 逾期单据额度查询条件的转换器
 */
public class OverdueBillQueryConditionMapper {

    /**
     * AND of all conditions built in the constructor.
     */
    private QFilter filter;

    /**
     * Holds only the bill role field paths, in role order.
     */
    private List<String> selectors;

    // 逾期单据必定是带有维度的，需要确认各个维度的角色在逾期单据中对应的字段
    private List<String> billRoleFields;

    /**
     * 处理统一客户查询条件，如果维度中存在统一客户，
     * 需要获取统一客户下的客户id，使用查询条件<roleField, in, customers>
     * 这样的查询条件去过滤单据
     */
    private Long cusunicodeId;

    public OverdueBillQueryConditionMapper(CreditScheme scheme, Set<DimensionValue> dimensionValues,
            EntityConfig entityConfig) {
        // A condition that always holds, so every later condition can simply be ANDed onto it.
        this.filter = new QFilter("1", "=", 1);
        this.selectors = new LinkedList<>();
        this.billRoleFields = new LinkedList<>();
        // 0 means no CUSUNICODE value was seen.
        this.cusunicodeId = 0l;

        CreditContext creditContext = CreditContext.get();
        // Throws NullPointerException if no CreditContext is set for the current call.
        BillStrategy billStrategy = scheme.getBillStrategy(creditContext.getEntityKey());

        // 取逾期单据的数据实体标识
        String assingEntityKey = billStrategy.getAssingEntityKey();

        // 如果配置了组织范围，需要在查询上加上组织的过滤条件
        List<Long> orgScopes = scheme.getOrgScopes();
        // A null or empty org scope adds no org condition.
        if (orgScopes != null && orgScopes.size() > 0) {
            Field orgField = entityConfig.getOrgField();

            // 组织字段名
            String orgFieldKey = orgField.getKey();
            // An entry field is addressed by its path; entry key E and key K give "E.K".
            if (orgField.getEntryKey() != null) {
                orgFieldKey = orgField.getEntryKey() + "." + orgField.getKey();
            }

            this.filter.and(new QFilter(orgFieldKey, "in", orgScopes));
        }

        // 如果单一币别管控,则添加币别查询条件
        if ("overdueamt".equals(scheme.getQuotaType().getQuotaType())
                && scheme.isSingleCurrencyControl()) {
            // 取单据的币别字段
            Field currencyField = entityConfig.getField(CreditElement.ELEMENT_CURRENCY);
            String currencyFilterKey = currencyField.getKey();

            if (currencyField.getEntryKey() != null) {
                currencyFilterKey = currencyField.getEntryKey() + "." + currencyField.getKey();
            }
            // The scheme's currency must parse as a Long.
            this.filter.and(new QFilter(currencyFilterKey, "=", Long.valueOf(scheme.getCurrency())));
        }

        // 将条件存放到查询条件，方便计算过滤
        Expression expression = billStrategy.getExpression();
        // 表单标识
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
        // An empty expression condition adds nothing.
        if (!ObjectUtils.isEmpty(expression.getCondition().getCondition())) {
            FilterCondition filterCondition = expression.getCondition().getCondition().getFilterCondition();
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            this.filter.and(filterBuilder.getQFilter());
        }

        List<Role> roles = scheme.getDimension().getRoles();
        for (Role role : roles) {
            String roleType = role.getRoleType();
            // A role with no matching field in the entity config stops construction with a
            // KDBizException that names the role.
            Field roleField = entityConfig.getRoleField(roleType);
            if (roleField == null) {
                String errMessage = ResManager.loadKDString("逾期单据注册“%s”配置有误，请检查。",
                        "OverdueBillQueryConditionMapper_0", "scmc-ccm", new Object[0]);
                throw new KDBizException(String.format(errMessage, role.getRoleName()));
            }

            // New sets for each role, so each role's IN list holds only its own values.
            Set<Long> roleIds = new HashSet<>(dimensionValues.size());
            Set<Long> cusunicodeIds = new HashSet<>(dimensionValues.size());
            for (DimensionValue dimensionValue : dimensionValues) {
                Object value = dimensionValue.getValue(role);
                // A CUSUNICODE value is not compared with a bill field directly. It is kept as
                // cusunicodeId, and the customers under each such value are added to this role's
                // IDs below. 0 means no such value was seen.
                if ("CUSUNICODE".equals(roleType)) {
                    this.cusunicodeId = Long.valueOf(String.valueOf(value));
                    cusunicodeIds.add(this.cusunicodeId);
                    continue;
                }
                // Every dimension value must hold a value for every role other than CUSUNICODE; a
                // null here throws NullPointerException.
                roleIds.add(Long.valueOf(value.toString()));
            }

            if (!cusunicodeIds.isEmpty()) {
                // Each entry row of a matched CUSUNICODE record adds one customer ID to this
                // role's IDs.
                DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "entry.e_customer",
                        new QFilter[] { new QFilter("id", "in", cusunicodeIds) });
                for (DynamicObject cusunicode : cusunicodes) {
                    roleIds.add(cusunicode.getLong("entry.e_customer"));
                }
            }

            String roleFieldKey = roleField.getKey();
            String roleBDEntityKey = role.getBasedataEntityKey();
            MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(roleBDEntityKey);
            // Only basedata that has a masterid property is treated as multi-version.
            if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                IDataEntityProperty property = assEntityType.findProperty(roleField.getKey());
                // 角色字段配置的是整数字段=带多版本的基础资料，则动态替换roleIds
                if (property instanceof BigIntProp) {
                    QFilter q = new QFilter("masterid", "in", roleIds);
                    DynamicObjectCollection roleIdCollection = QueryServiceHelper.query(roleBDEntityKey, "id",
                            new QFilter[] { q });
                    if (roleIdCollection != null && !roleIdCollection.isEmpty()) {
                        Set<Long> roleIdsNew = new HashSet<>(16);
                        roleIdCollection.stream()
                                .forEach(roleValue -> roleIdsNew.add(roleValue.getLong("id")));
                        roleIds.clear();
                        roleIds.addAll(roleIdsNew);
                    }
                }
                // 角色字段配置的是基础资料 = 带多版本的基础资料，则动态替换roleFieldKey
                else if (property instanceof BasedataProp) {
                    roleFieldKey = roleFieldKey + ".masterid";
                }
            }

            // Header fields use the key as it is; entry fields are prefixed, for example
            // "E.customer.masterid".
            if (roleField.getEntryKey() == null) {
                this.filter.and(new QFilter(roleFieldKey, "in", roleIds));
                selectors.add(roleFieldKey);
                billRoleFields.add(roleFieldKey);
            } else {
                this.filter.and(new QFilter(roleField.getEntryKey() + "." + roleFieldKey, "in", roleIds));
                selectors.add(roleField.getEntryKey() + "." + roleFieldKey);
                billRoleFields.add(roleField.getEntryKey() + "." + roleFieldKey);
            }
        }
    }

    /**
     * Returns the built filter itself, so changes made by a caller affect this mapper.
     */
    public QFilter getFilter() {
        return filter;
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public List<String> getBillRoleFields() {
        return billRoleFields;
    }

    /**
     * The last CUSUNICODE value seen across roles and dimension values, or 0 if none.
     */
    public Long getCusunicodeId() {
        return cusunicodeId;
    }
}
