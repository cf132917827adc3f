/*
 * Builds the credit-control schemes that apply to the bills given to the constructor, from cached
 * "ccm_scheme" records. getEffectiveCreditSchemeList reads the organization of each bill through
 * the entity config of the entity in CreditContext. It loads enabled, status "C" schemes for each
 * of those organizations or with global scope, and builds each distinct scheme once with
 * createCreditScheme. It then drops schemes whose bill strategies do not fit the current entity
 * and operation, and passes the rest to validation and logging. createCreditScheme fills the
 * dimension roles, the bill strategies (op lists, expressions and JSON filters from
 * createBillStrategy) and their entity configs and entry keys. CreditContext.get() must already
 * carry the entity key, credit action and operate key.
 */
package kd.scmc.ccm.business.service.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.formulavalue.AmountFormulaValueGetter;
import kd.scmc.ccm.business.formulavalue.ConstValueGettter;
import kd.scmc.ccm.business.helper.CreditSchemeValidatorHelper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.QuotaType;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.exprfilter.CreditCondition;
import kd.scmc.ccm.business.pojo.exprfilter.CreditFormula;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.prefilter.BillConditionFilter;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.util.CheckTypeUtils;
import kd.scmc.ccm.common.util.CreditContext;

public class CreditSchemeServiceImpl extends AbstractCreditSchemeService {
    /**
     * Control-mode value: with the "amount" quota type, it lets a check action also match on
     * occupy, restore, close or unclose operations (see isOpMatch).
     */
    public static final String CANCEL = "cancel";
    private static final Log logger = LogFactory.getLog(CreditSchemeServiceImpl.class);
    /**
     * Created in the constructor and used by getBillOrgIds and createCreditScheme; close sets it
     * to null, so neither can run after close.
     */
    private ICreditEntityConService iCreditEntityConService;

    /**
     * The bills are kept by the superclass as this.bills, which getBillOrgIds scans for
     * organizations.
     */
    public CreditSchemeServiceImpl(DynamicObject[] bills) {
        super(bills);
        this.iCreditEntityConService = CreditServiceFactory.doCreateCreditEntityConService();
    }

    @Override
    public List<CreditScheme> getEffectiveCreditSchemeList() {
        Set<Long> billOrgIds = getBillOrgIds();
        List<CreditScheme> usefulSchemeList = new LinkedList<>();
        // Ids seen across all organizations: a global scheme returned for both org 1 and org 2 is
        // built only on the first pass and skipped on the second.
        Set<Object> creditSchemeIdSet = new LinkedHashSet<>();
        for (Long orgId : billOrgIds) {
            // A scheme qualifies if this organization is in its org entry or its scope is global.
            QFilter orgFilter = new QFilter("orgentry.org", "=", orgId).or("orgscope", "=", "GLOBAL");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter[] filter = {enableFilter, orgFilter, statusFilter};
            // The result map is keyed by scheme id, which is what the dedup set checks.
            Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("ccm_scheme", filter);
            for (Map.Entry<Object, DynamicObject> mapEntry : schemeMap.entrySet()) {
                if (!creditSchemeIdSet.contains(mapEntry.getKey())) {
                    usefulSchemeList.add(createCreditScheme(mapEntry.getValue()));
                    creditSchemeIdSet.add(mapEntry.getKey());
                }
            }
        }
        // The iterator is used so that non-matching schemes can be removed while traversing.
        Iterator<CreditScheme> creditSchemeIterator = usefulSchemeList.iterator();
        StringBuilder logStrBuilder = new StringBuilder("newCreditSchemeCheck,entityOrOpNotMatch:");
        while (creditSchemeIterator.hasNext()) {
            CreditScheme scheme = creditSchemeIterator.next();
            //检查信控方案与校验操作信息是否一致
            if (!isSchemeMatch(scheme)) {
                creditSchemeIterator.remove();
                logStrBuilder.append("{schemenum:").append(scheme.getNumber()).append(",schemename:").append(scheme.getName()).append("}");
            }
        }
        // The log line is written even when no scheme was removed, then with only the prefix.
        logger.info(logStrBuilder.toString());
        logger.info("信控方案校验服务开始……");
        // Validation sees only the schemes that survived the entity and operation match.
        CreditSchemeValidatorHelper.validate(usefulSchemeList);
        logger.info("信控方案个数有:{}个", usefulSchemeList.size());
        writeCreateSchemeLog(usefulSchemeList);
        return usefulSchemeList;
    }

    /**
     * Builds the scheme with no enable, status, organization or operation filtering, so disabled
     * or non-matching schemes are returned as stored.
     */
    @Override
    public CreditScheme getCreditSchemeById(Long schemeId) {
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "ccm_scheme");
        return createCreditScheme(schemeObj);
    }

    private void writeCreateSchemeLog(List<CreditScheme> usefulSchemeList) {
        // An empty list logs a localized "no usable scheme" message instead of the scheme list.
        if (usefulSchemeList.size() > 0) {
            CreditLogCollectInfo.collectCreditLogInfo("creditscheme", usefulSchemeList);
        } else {
            CreditLogCollectInfo.collectCreditLogInfo(ResManager.loadKDString("当前无可用信控方案。", "CreditSchemeServiceImpl_0", "scmc-ccm", new Object[0]));
        }
    }

    /**
     * Returns true only when at least one strategy for the context entity passes isOpMatch. It
     * also changes the scheme: strategies for that entity whose operations fail are removed, and
     * strategies for other entities are kept. Example: strategies for entities A (op fits) and B,
     * context entity A, gives true with both strategies kept.
     */
    private boolean isSchemeMatch(CreditScheme scheme) {
        CreditContext ctx = CreditContext.get();
        List<BillStrategy> billStrategies = scheme.getBillStrategies();
        boolean isMatch = false;
        Iterator<BillStrategy> iterator = billStrategies.iterator();
        while (iterator.hasNext()) {
            BillStrategy billStrategy = iterator.next();
            //实体匹配不成功的排除方案
            if (Objects.equals(billStrategy.getEntityKey(), ctx.getEntityKey())) {
                if (!isOpMatch(billStrategy, ctx, scheme.getQuotaType().getQuotaType())) {
                    iterator.remove();
                } else {
                    isMatch = true;
                }
            }
        }
        return isMatch;
    }

    /**
     * Decides per credit action. CHECK fits on the check ops, or under the amount/cancel rule.
     * UPDATE fits on any of the four occupy, restore, close and unclose lists, or when the
     * auto-close flag is set. QUERYBALANCE always fits, and any other action never does.
     */
    private boolean isOpMatch(BillStrategy billStrategy, CreditContext context, String quotaType) {
        if ("CHECK".equals(context.getCreditAction())) {
            // 校验操作包含当前操作时直接匹配
            if (billStrategy.getCheckOps().contains(context.getOperateKey())) {
                return true;
            }
            // 额度+cancel单据取消控制方式 ，需要作为手工校验过滤条件，其他情况均不过滤
            if (StringUtils.equals("amount", quotaType)
                    && StringUtils.equals(CANCEL, billStrategy.getMode())
                    && !billStrategy.getCheckOps().isEmpty()) {
                return (billStrategy
                        .getReduceOps()
                        .contains(context.getOperateKey())
                        || billStrategy.getIncreaseOps().contains(context.getOperateKey())
                        || billStrategy.getCloseOps().contains(context.getOperateKey())
                        || billStrategy.getUnCloseOps().contains(context.getOperateKey()));
            } else {
                return false;
            }
        } else if ("UPDATE".equals(context.getCreditAction())) {
            boolean contains = (billStrategy
                    .getReduceOps()
                    .contains(context.getOperateKey()) ||
                    billStrategy.getIncreaseOps().contains(context.getOperateKey()) ||
                    billStrategy.getCloseOps().contains(context.getOperateKey())
                    || billStrategy
                    .getUnCloseOps()
                    .contains(context.getOperateKey()));
            Map<String, Object> otherParams = context.getOtherParams();
            // A null parameter map or a missing "isAutoClose" entry counts as false; otherwise the
            // value is cast to Boolean.
            boolean isAutoClose = !(otherParams == null || otherParams.get("isAutoClose") == null) && (Boolean) otherParams
                    .get("isAutoClose");
            return contains || isAutoClose;
        } else if ("QUERYBALANCE".equals(context.getCreditAction())) {
            //如果为查询余额操作行为，则直接检查
            return true;
        }
        return false;
    }

    private CreditScheme createCreditScheme(DynamicObject rawScheme) {
        CreditScheme scheme = new CreditScheme();
        scheme.setId(rawScheme.getLong("id"));
        scheme.setNumber(rawScheme.getString("number"));
        String name = rawScheme.getLocaleString("name").getLocaleValue();
        scheme.setName(name);
        scheme.setBizstate(rawScheme.getString("bizstate"));
        scheme.setChecktypenumber(rawScheme.getString("checktype.number"));
        scheme.setValidity(rawScheme.getString("validity"));
        scheme.setDefaultquota(rawScheme.getBigDecimal("defaultquota"));
        scheme.setDefaultdays(rawScheme.getBigDecimal("defaultdays"));
        scheme.setYearbegindate(rawScheme.getDate("yearbegindate"));
        long currencyId = rawScheme.getLong("currency.id");
        scheme.setCurrency(currencyId);
        scheme.setSingleCurrencyControl(rawScheme.getBoolean("singlecurcontrol"));
        scheme.setExchangeRateTable(rawScheme.getLong("exratetable.id"));
        // Precision is loaded only for a positive currency id; otherwise it is left unset.
        if (currencyId > 0L) {
            DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "amtprecision");
            scheme.setCurrencyPrecision(currencyDO.getInt("amtprecision"));
        }
        Dimension dimension = new Dimension();
        // 设置信控维度
        DynamicObject dimensionObj = rawScheme.getDynamicObject("dimension");
        dimension.setId(dimensionObj.getLong("id"));
        //设置自动创建额度档案是否勾选信息
        boolean autoCreateArchive = rawScheme.getBoolean("autocreatearchive");
        scheme.setAutocreatearchive(autoCreateArchive);
        scheme.setDimension(dimension);
        DynamicObjectCollection rolesEntry = dimensionObj.getDynamicObjectCollection("entry");
        // Role ids are collected so all roles load in one cached call, then looked up per row by
        // id.
        List<Long> roleIds = rolesEntry.stream().map(role -> role.getLong("role.id")).collect(Collectors.toList());
        Map<Object, DynamicObject> roles = BusinessDataServiceHelper.loadFromCache(roleIds.toArray(), MetadataServiceHelper.getDataEntityType("ccm_role"));
        for (DynamicObject roleRow : rolesEntry) {
            Role role = new Role(roleRow.getString("role.number"));
            role.setRoleName(roleRow.getString("role.name"));
            // The lookup key is the row's role id, the same value used to build the batch load.
            DynamicObject roleObj = roles.get(roleRow.getLong("role.id"));
            role.setBasedataEntityKey(roleObj.getString("basedata.id"));
            role.setIsControled(roleObj.getBoolean("iscontroled"));
            dimension.getRoles().add(role);
        }
        List<String> entityKeys = new LinkedList<>();
        QuotaType quotaType = new QuotaType(CheckTypeUtils.getQuotaType(rawScheme.getString("checktype.number")));
        scheme.setQuotaType(quotaType);
        DynamicObjectCollection entry = rawScheme.getDynamicObjectCollection("entry");
        // A set removes duplicate strategy ids for the batch load; each entry row still creates
        // its own BillStrategy with its own control mode.
        Set<Long> billStrategyIds = entry.stream().map(row -> row.getLong("billstrategy.id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> billSettings = BusinessDataServiceHelper.loadFromCache(billStrategyIds.toArray(), "ccm_billstrategy");
        for (DynamicObject row : entry) {
            DynamicObject billSetting = billSettings.get(row.getLong("billstrategy.id"));
            BillStrategy billStrategy = createBillStrategy(billSetting);
            billStrategy.setMode(row.getString("controlmode"));
            scheme.getBillStrategies().add(billStrategy);
            entityKeys.add(billStrategy.getEntityKey());
        }
        // Configs for all entities are read in one call; a strategy whose entity has no config
        // keeps no config and no entry key.
        List<EntityConfig> configs = iCreditEntityConService.readConfigList(entityKeys);
        for (BillStrategy billStrategy : scheme.getBillStrategies()) {
            for (EntityConfig config : configs) {
                if (Objects.equals(billStrategy.getEntityKey(), config.getEntityKey())) {
                    billStrategy.setConfig(config);
                    //确定分录标识
                    String entryKey = getEntryKey(config, scheme);
                    billStrategy.setEntryKey(entryKey);
                }
            }
        }
        String orgScope = rawScheme.getString("orgscope");
        scheme.setOrgscope(orgScope);
        scheme.setGlobalScheme("GLOBAL".equals(orgScope));
        // Organization ids are stored only for "SINGLE" scope; org rows without an organization
        // are skipped.
        if ("SINGLE".equals(orgScope)) {
            DynamicObjectCollection orgEntry = rawScheme.getDynamicObjectCollection("orgentry");
            List<Long> orgIds = new ArrayList<>(orgEntry.size());
            for (DynamicObject orgRow : orgEntry) {
                DynamicObject orgObj = orgRow.getDynamicObject("org");
                if (orgObj != null) {
                    orgIds.add(Long.valueOf(orgObj.getLong("id")));
                }
            }
            scheme.setOrgScopes(orgIds);
        }
        return scheme;
    }

    /**
     * Returns the first non-null entry key in this order: organization, currency, bill date, base
     * unit, base quantity and line-type fields, then the dimension's role fields in role order.
     * After those come the fields of each expression's condition and then its formula. Example:
     * the organization field is on the header but the currency field has entry key E, so E is
     * returned. Null means no listed field sits on an entry.
     */
    private String getEntryKey(EntityConfig entityConfig, CreditScheme scheme) {
        //如果 信控主题包含，则直接去该字段作为entryKey
        Field orgField = entityConfig.getOrgField();
        if (orgField.getEntryKey() != null) {
            return orgField.getEntryKey();
        }
        Field currencyField = entityConfig.getCurrencyField();
        if (currencyField.getEntryKey() != null) {
            return currencyField.getEntryKey();
        }
        Field billDateField = entityConfig.getBillDateField();
        if (billDateField.getEntryKey() != null) {
            return billDateField.getEntryKey();
        }
        Field baseUnitField = entityConfig.getBaseUnitField();
        if (baseUnitField.getEntryKey() != null) {
            return baseUnitField.getEntryKey();
        }
        Field baseQtyField = entityConfig.getBaseQtyField();
        if (baseQtyField.getEntryKey() != null) {
            return baseQtyField.getEntryKey();
        }
        Field lineTypeFileld = entityConfig.getLineTypeField();
        if (lineTypeFileld.getEntryKey() != null) {
            return lineTypeFileld.getEntryKey();
        }
        //信控方案维度
        Map<String, Field> creditRolesKeyMap = entityConfig.getCreditRolesKeyMap();
        // Roles with no mapped field in this entity config are skipped.
        for (Role role : scheme.getDimension().getRoles()) {
            Field field = creditRolesKeyMap.get(role.getRoleType());
            if (field != null && field.getEntryKey() != null) {
                return field.getEntryKey();
            }
        }
        //业务单据策略
        List<Expression> expressions = scheme.getBillStrategy(entityConfig.getEntityKey()).getExpressions();
        for (Expression exp : expressions) {
            List<Field> refFields = exp.getCondition().getFields();
            for (Field field : refFields) {
                if (field.getEntryKey() != null) {
                    return field.getEntryKey();
                }
            }
            CreditFormula formula = exp.getFormula();
            // The default expression built in createBillStrategy for an empty check entry has a
            // condition but no formula, hence the skip.
            if (formula == null) {
                continue;
            }
            refFields = formula.getFields();
            for (Field field : refFields) {
                if (field.getEntryKey() != null) {
                    return field.getEntryKey();
                }
            }
        }
        return null;
    }

    /**
     * Builds a strategy from one "ccm_billstrategy" record. The control mode is set later by the
     * caller, and the config and entry key are set later by createCreditScheme.
     */
    private BillStrategy createBillStrategy(DynamicObject billSetting) {
        BillStrategy billStrategy = new BillStrategy();
        String entityKey = billSetting.getString("entity.id");
        // 实体
        billStrategy.setEntityKey(entityKey);
        // 占用操作
        List<String> reduceOps = this.getCreditOpList(billSetting, "reduceops");
        // 恢复操作
        List<String> increaseOps = this.getCreditOpList(billSetting, "increaseops");
        // 关闭操作
        List<String> closeOps = this.getCreditOpList(billSetting, "closeops");
        // 反关闭操作
        List<String> unCloseOps = this.getCreditOpList(billSetting, "uncloseops");
        // 校验操作
        List<String> checkOps = this.getCreditOpList(billSetting, "checkops");
        billStrategy.setReduceOps(reduceOps);
        billStrategy.setIncreaseOps(increaseOps);
        billStrategy.setCloseOps(closeOps);
        billStrategy.setUnCloseOps(unCloseOps);
        billStrategy.setCheckOps(checkOps);
        // When no check ops are set but the "ischeck" flag is on, the occupy ops serve as the
        // check ops (the same list).
        if (checkOps.isEmpty() && billSetting.getBoolean("ischeck")) {
            billStrategy.setCheckOps(reduceOps);
        }
        String forwardAction = billSetting.getString("forwardaction");
        billStrategy.setForwardAction(forwardAction.toUpperCase());
        // The direction defaults to REDUCE for a blank forward action; a non-blank one must match
        // a Direction constant name after upper-casing, or valueOf throws
        // IllegalArgumentException.
        Direction direction = Direction.REDUCE;
        if (StringUtils.isNotBlank(forwardAction)) {
            direction = Direction.valueOf(forwardAction.toUpperCase());
        }
        billStrategy.setDirection(direction);
        DynamicObjectCollection checkEntry = billSetting.getDynamicObjectCollection("checkentry");
        String checkTypeNumber = billSetting.getString("checktype.number");
        // For these two check types, an empty check entry still gives one expression with an empty
        // condition and filter. It gets no formula or value getter.
        if (checkEntry.size() == 0 && ("KZFW002".equals(checkTypeNumber) || "KZFW006".equals(checkTypeNumber))) {
            Expression expression = new Expression();
            expression.setDirection(direction);
            CreditCondition condition = new CreditCondition(entityKey, null);
            expression.setCondition(condition);
            expression.setFilter(new BillConditionFilter(null));
            billStrategy.getExpressions().add(expression);
        }
        // Each check row becomes one expression with the strategy's direction, its row condition
        // and its formula.
        for (DynamicObject row : checkEntry) {
            Expression expression = new Expression();
            expression.setDirection(direction);
            this.setExpressionByFilterCondition(expression, row, "newcheckfilter_tag", entityKey);
            this.setExpressionByValueFormual(expression, row, "newcheckformula_tag", entityKey);
            billStrategy.getExpressions().add(expression);
        }
        // This single expression holds the data filter of the assigned entity, built against that
        // entity's id rather than the bill's. With no assigned entity it stays empty.
        Expression expression = new Expression();
        DynamicObject assingEntity = billSetting.getDynamicObject("assingentity");
        if (!ObjectUtils.isEmpty(assingEntity)) {
            this.setExpressionByFilterCondition(expression, billSetting, "newdatafilter_tag", assingEntity.getString("id"));
        }
        billStrategy.setExpression(expression);
        String checkType = billSetting.getString("checktype.number");
        // "KZFW002" stores only the calculate date; "KZFW006" stores the date and the calculate
        // amount.
        if ("KZFW002".equals(checkType)) {
            billStrategy.setCalculateDate(billSetting.getString("calculatedate"));
        } else if ("KZFW006".equals(checkType)) {
            billStrategy.setCalculateDate(billSetting.getString("calculatedate"));
            billStrategy.setCalculateAmt(billSetting.getString("calculateamt"));
        }
        if (!ObjectUtils.isEmpty(assingEntity)) {
            billStrategy.setAssingEntityKey(assingEntity.getString("number"));
        }
        //重算过滤条件
        String reCalBillFilterJson = billSetting.getString("recalbillfilterjson_tag");
        // Recalculation filters come from stored JSON and are null when it is blank.
        QFilter reCalFilter = getFilterFromJson(entityKey, reCalBillFilterJson);
        billStrategy.setReCalCondition(reCalFilter);

        //重算关闭过滤条件
        String reCalCloseFilterJson = billSetting.getString("recalclosefilterjson_tag");
        QFilter reCalCloseFilter = getFilterFromJson(entityKey, reCalCloseFilterJson);
        billStrategy.setReCalCloseCondition(reCalCloseFilter);
        return billStrategy;
    }

    /**
     * Returns null when the JSON or the entity key is blank. Otherwise it deserializes the
     * CRCondition and compiles its filter condition into a QFilter against the entity's metadata.
     */
    private QFilter getFilterFromJson(String entityKey, String filterJson) {
        if (!(StringUtils.isBlank(filterJson) || StringUtils.isBlank(entityKey))) {
            MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(entityKey);
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class).getFilterCondition();
            FilterBuilder filterBuilder = new FilterBuilder(billEntity, filterCondition);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
        return null;
    }

    /**
     * Every expression passed here gets a formula and a value getter: a blank formula string gives
     * a formula with no expression and a constant zero value.
     */
    private void setExpressionByValueFormual(Expression expression, DynamicObject data, String valueFormualName, String entityKey) {
        String rawFormulaStr = data.getString(valueFormualName);
        if (StringUtils.isNotBlank(rawFormulaStr)) {
            CRFormula crFormula = SerializationUtils.fromJsonString(rawFormulaStr, CRFormula.class);
            CreditFormula formula = new CreditFormula(entityKey, crFormula.getExpression());
            expression.setFormula(formula);
            expression.setValueGetter(new AmountFormulaValueGetter(formula));
        } else {
            CreditFormula formula = new CreditFormula(entityKey, null);
            expression.setFormula(formula);
            expression.setValueGetter(new ConstValueGettter(BigDecimal.ZERO));
        }
    }

    /**
     * A blank condition string still sets a condition and a BillConditionFilter, both built with a
     * null condition.
     */
    private void setExpressionByFilterCondition(Expression expression, DynamicObject data, String filterConditionName, String entityKey) {
        String filterCondition = data.getString(filterConditionName);
        if (StringUtils.isNotBlank(filterCondition)) {
            CRCondition crCondition = SerializationUtils.fromJsonString(filterCondition, CRCondition.class);
            CreditCondition condition = new CreditCondition(entityKey, crCondition);
            expression.setCondition(condition);
            expression.setFilter(new BillConditionFilter(condition));
        } else {
            CreditCondition condition = new CreditCondition(entityKey, null);
            expression.setCondition(condition);
            expression.setFilter(new BillConditionFilter(null));
        }
    }

    /**
     * Splits the stored comma list and drops blank items, without trimming; "save,,audit" gives
     * [save, audit].
     */
    private List<String> getCreditOpList(DynamicObject billSetting, String creditOpType) {
        String[] creditOps = billSetting.getString(creditOpType).split(",");
        List<String> creditOpList = new LinkedList<>();
        for (String op : creditOps) {
            if (StringUtils.isNotBlank(op)) {
                creditOpList.add(op);
            }
        }
        return creditOpList;
    }

    @Override
    public void close() throws Exception {
        if (this.iCreditEntityConService != null) {
            this.iCreditEntityConService = null;
        }
    }

    /**
     * Collects the distinct organization ids of all bills, using the org field from the config of
     * the context entity. If that field sits on an entry, every row of that entry in every bill is
     * read; otherwise the bill header is read. Rows or bills with no organization add nothing. The
     * config read runs inside an audit scope.
     */
    private Set<Long> getBillOrgIds() {
        try (Auditable audit = Audit.audit("ccm.getconfig", new Object[0])) {
            EntityConfig config = this.iCreditEntityConService.readConfig(CreditContext.get().getEntityKey());
            Set<Long> creditOrgSet = new HashSet<>();
            Field orgField = config.getOrgField();
            if (orgField.getEntryKey() != null) {
                for (DynamicObject bill : this.bills) {
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection(orgField.getEntryKey());
                    for (DynamicObject row : entry) {
                        DynamicObject creditUnit = row.getDynamicObject(orgField.getKey());
                        if (creditUnit != null) {
                            creditOrgSet.add(creditUnit.getLong("id"));
                        }
                    }
                }
            } else {
                for (DynamicObject bill : this.bills) {
                    DynamicObject creditUnit = bill.getDynamicObject(orgField.getKey());
                    if (creditUnit != null) {
                        creditOrgSet.add(creditUnit.getLong("id"));
                    }
                }
            }
            logger.info("信控检查服务，获取业务单据上组织ID如下：{}", creditOrgSet);
            return creditOrgSet;
        }
    }
}
