/*
 * Turns bills into credit journal entries according to a credit scheme's expressions (subjects).
 * The list form of buildJournals calls the single-bill form once per bill. That method chooses
 * header mode or entry-row mode from the bill strategy's entry key, applies the SchemeFilter, and
 * takes the first matching Expression. createJournal then fills one JournalDetail per match. For
 * amount quotas it converts into the scheme currency through a rate loader and a
 * currency-precision map. Both are shared by every bill built with the same instance.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.formulavalue.DimensionValueGetter;
import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.QuotaType;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.prefilter.SchemeFilter;
import kd.scmc.ccm.common.util.BillFieldUtils;
import kd.scmc.ccm.common.util.CheckTypeUtils;
import kd.scmc.ccm.common.util.CreditContext;

/**
 *	根据科目规则（科目的表达式），创建对应的流水
*/
public class RuleBasedJournalBuilder implements JournalBuilder {
	private CreditScheme scheme;
	private CreditContext context;
	/**
	 * Shared by all bills handled by this builder, so rates looked up for one bill are reused for
	 * later ones.
	 */
	private CacheableExchangeRateLoader rateLoader = new CacheableExchangeRateLoader();
	private DimensionValueGetter dimensionValueGetter;
	/**
	 * Fixed when the builder is created, so every conversion uses that moment rather than each
	 * bill's own date.
	 */
	private Date rateDate = new Date();
	/**
	 * Currency records keyed by id, filled lazily by getAmtPrecisionAndCacheCurrencyMap and never
	 * cleared.
	 */
	private Map<Long, DynamicObject> currencyMap = new HashMap<>(16);
	private SchemeFilter schemeFilter;

	public RuleBasedJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
		// Both helpers are built from the constructor arguments only; setScheme and setContext
		// later do not rebuild them.
		this.dimensionValueGetter = new DimensionValueGetter(scheme, context);
		this.schemeFilter = new SchemeFilter(scheme, context);
	}

	/**
	* 为当前主表构建流水分组对象
	*/
	public JournalGroup buildJournals(DynamicObject bill) {
		//创建流水分组对象
		JournalGroup journalGroup = new JournalGroup();
		journalGroup.setScheme(scheme);
		journalGroup.setBillNo(BillFieldUtils.getBillNO(bill));
		journalGroup.setMainBillId(bill.getLong("id"));
		journalGroup.setMainEntityKey(context.getEntityKey());

		List<JournalDetail> journals = new ArrayList<JournalDetail>();
		journalGroup.setJournals(journals);

		// A blank entry key means header mode, which yields at most one journal per bill;
		// otherwise each matching row can yield one.
		String entryKey = scheme.getBillStrategy(this.context.getEntityKey()).getEntryKey();
		//表头过滤
		if(StringUtils.isBlank(entryKey)) 
		{
			// A non-matching bill still returns its group, with an empty journal list rather than
			// null.
			if(!this.schemeFilter.isBillMatch(bill)){
				return journalGroup;
			}

			// Expressions are tried in the order the scheme returns them, and the first whose
			// filter matches wins.
			Expression expression = matchExpressionByBill(bill);
			if (expression != null) {
				JournalDetail journal = createJournal(bill, null, expression);
				if (journal != null){
					// In header mode the entry key stored on the journal is the blank key itself.
					journal.setEntryKey(entryKey);
					journal.setCreateEntryKey(entryKey);
					journals.add(journal);
				}
			}
		} 
		//表体行过滤
		else 
		{
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
			JournalDetail journal;
			for (DynamicObject row : entry) {
				
				// Rows rejected by the scheme prefilter never reach expression matching.
				if (!this.schemeFilter.isRowMatch(row)){
					continue;
				}
				
				Expression expression = matchExpressionByRow(row);
				if (expression != null) {
					// A null result means an amount-type quota of zero, and that row is skipped.
					journal = createJournal(bill, row, expression);
					if (journal != null){	
						journal.setEntryKey(entryKey);
						journal.setCreateEntryKey(entryKey);
						journals.add(journal);	
					}
				}
			}
		}
		return journalGroup;
	}

	/**
	* 构建多个主表的流水分组对象
	*/
	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		// Exactly one group per input bill, in input order, including groups with no journals.
		List<JournalGroup> journalGroups = new LinkedList<JournalGroup>();
		JournalGroup journalGroup;
		for (DynamicObject bill : bills) {
			journalGroup = buildJournals(bill);
			journalGroups.add(journalGroup);
		}
		return journalGroups;
	}

	/**
	* 创建一条流水记录
	* 金额类额度为零时返回null
	*/
	private JournalDetail createJournal(DynamicObject bill, DynamicObject row, Expression expression) {
		EntityConfig entityConfig = scheme.getEntityConfig(context);
		JournalDetail journalDetail = new JournalDetail();
		journalDetail.setJournalType("NORMAL");

		//设置分录号
		if (row != null) {
			// The row id fills both the creating and the current entry id; in header mode both
			// stay unset.
			long entryId = row.getLong("id");
			journalDetail.setCreateEntryId(entryId);
			journalDetail.setEntryId(entryId);
		}

		//设置单据ID和单据编号
		Long billId = bill.getLong("id");
		journalDetail.setCreateBillId(billId);
		journalDetail.setCreateEntityKey(context.getEntityKey());
		String billNO = BillFieldUtils.getBillNO(bill);
		journalDetail.setCreateBillNo(billNO);
		journalDetail.setBillId(billId);
		journalDetail.setEntityId(context.getEntityKey());
		journalDetail.setBillNO(billNO);

		//设置单据日期
		Field dateField = entityConfig.getBillDateField();
		// getValue picks row or bill by the field's entry key; a value that is not a Date leaves
		// the bill date unset.
		Object dateObj = getValue(bill, row, dateField, getValueGetter(scheme, CreditElement.ELEMENT_BILLDATE));
		if (dateObj instanceof Date) {
			journalDetail.setBillDate((Date) dateObj);
		}
		
		//设置信用检查类型
		journalDetail.setCheckType(CheckTypeUtils.getCheckTypeIdByNumber(scheme.getChecktypenumber()));

		//设置信用方案
		journalDetail.setScheme(scheme);

		//设置动作
		journalDetail.setAction(context.getCreditAction());
		
		//设置方向
		journalDetail.setDirection(expression.getDirection().name());
		
		//设置单据操作类型
		journalDetail.setBillOp(context.getOperateKey());

		//设置归属组织
		Field orgField = entityConfig.getOrgField();
		// The org is stored by id only, and only when the getter returns a DynamicObject.
		Object orgObj = getValue(bill, row, orgField, getValueGetter(scheme, CreditElement.ELEMENT_ORG));
		if (orgObj instanceof DynamicObject) {
			journalDetail.setOrg(((DynamicObject) orgObj).getLong("id"));
		}

		//获取折算前额度
		ValueGetter quotaValueGetter = expression.getValueGetter();
		// The expression's getter reads the quota from the row in row mode, else from the bill,
		// and its result is cast to BigDecimal.
		BigDecimal originalQuota = BigDecimal.ZERO;
		if (row != null) {
			originalQuota = (BigDecimal) quotaValueGetter.get(row);
		} else {
			originalQuota = (BigDecimal) quotaValueGetter.get(bill);
		}
		//获取维度值
		DimensionValue dimensionValue = null;
		if (row != null) {
			dimensionValue = (DimensionValue) dimensionValueGetter.get(row);
		} else {
			dimensionValue = (DimensionValue) dimensionValueGetter.get(bill);
		}

		// The dimension value is reused below by the qty branch to find the material.
		journalDetail.setDimensionValue(dimensionValue);

		//设置折算前额度和基本单位/数量
		journalDetail.setOriginalamount(originalQuota);
		Field baseUnitField = entityConfig.getBaseUnitField();
		// Base unit and base quantity are filled only when the entity config names a field for
		// them.
		if (StringUtils.isNotBlank(baseUnitField.getKey())) {
			ValueGetter baseUnitValueGetter = getValueGetter(scheme, CreditElement.ELEMENT_BASEUNIT);
			Object baseUnitObj = getValue(bill, row, baseUnitField, baseUnitValueGetter);
			DynamicObject baseUnit = null;
			if (baseUnitObj instanceof DynamicObject) {
				baseUnit = (DynamicObject) baseUnitObj;
				journalDetail.setBaseunit(baseUnit.getLong("id"));
			}
		}

		Field baseQtyField = entityConfig.getBaseQtyField();
		if (StringUtils.isNotBlank(baseQtyField.getKey())) {
			ValueGetter baseQtyValueGetter = getValueGetter(scheme, CreditElement.ELEMENT_BASEQTY);
			Object baseQtyObj = getValue(bill, row, baseQtyField, baseQtyValueGetter);
			journalDetail.setBaseqty((BigDecimal) baseQtyObj);
		}

		//额度类型
		QuotaType quotaType = scheme.getQuotaType();
		journalDetail.setQuotaType(quotaType.getQuotaType());

		//折算后额度
		// 1、金额和可优惠金额 2、数量
		if ("amount".equals(quotaType.getQuotaType())
				||"privilegeamt".equals(quotaType.getQuotaType())) {
			// A zero amount makes the whole journal null before any currency or rate lookup
			// happens.
			if (0 == originalQuota.compareTo(BigDecimal.ZERO)) {
				return null;
			}
			Field currencyField = entityConfig.getCurrencyField();
			ValueGetter currencyValueGetter = getValueGetter(scheme, CreditElement.ELEMENT_CURRENCY);
			Object currencyObj = getValue(bill, row, currencyField, currencyValueGetter);
			//获取币别（动态对象 或者 值）
			long currency = 0;
			if (currencyObj instanceof DynamicObject) {
				currency = ((DynamicObject) currencyObj).getLong("id");
			}else {
				currency = (long)currencyObj;
			}
			// With currency 0 or an unknown currency record, originalamount keeps its unscaled
			// value and no original precision is set.
			if(currency > 0){
				//从缓存中获取币别的金额精度
				DynamicObject srcCurrencyDO  = getAmtPrecisionAndCacheCurrencyMap(currency);
				if(srcCurrencyDO != null){
					int srcCurAmtPrecision = srcCurrencyDO.getInt("amtprecision");
					journalDetail.setOriginalUnitPrecision(srcCurAmtPrecision);
					// Rounds to the source currency precision, e.g. precision 2 turns 123.456 into
					// 123.46.
					journalDetail.setOriginalamount(originalQuota.setScale(srcCurAmtPrecision, RoundingMode.HALF_UP));
				}
			}
			journalDetail.setOriginalunit(currency);
			journalDetail.setUnit(scheme.getCurrency());
			journalDetail.setUnitPrecision(scheme.getCurrencyPrecision());
			// getRate throws when no rate exists, which aborts the build for the whole batch.
			BigDecimal exchangeRate = getRate(currency, scheme.getCurrency(), scheme.getExchangeRateTable(), rateDate);
			journalDetail.setConversionrate(exchangeRate);
			// Uses the unrounded original quota: 100.005 × 6.5 = 650.0325, scaled to precision 2
			// gives 650.03.
			BigDecimal quota = originalQuota.multiply(exchangeRate).setScale(scheme.getCurrencyPrecision(), RoundingMode.HALF_UP);
			journalDetail.setAmount(quota);
		} else if ("qty".equals(quotaType.getQuotaType())) {
			//获取方案里的维度
			Dimension dimension = scheme.getDimension();
			//获取维度的角色列表
			List<Role> roles = dimension.getRoles();
			//获取维度值的值集合
			Map<Role, Object> valueMap = dimensionValue.getValueMap();
			// Roles and the mapper's field type keys are paired by index, so position i of one
			// must describe position i of the other.
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getId());
			List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
			for (int i = 0; i < roles.size(); i++) {
				//获取角色绑定字段的基础资料ID
				if ("bd_material".equals(mapper.getBaseDataKey(fieldTypeKeys.get(i)))){

					//获取物料的ID
					Object materialId = valueMap.get(roles.get(i));
					//查询物料对应的基本单位
					DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter[]{new QFilter("id","=",materialId)});
					if (material != null) {
						journalDetail.setUnit(material.getLong("baseunit"));
					}
					break;
				}
			}
			// Quantity quotas are stored unconverted as the amount.
			journalDetail.setAmount(originalQuota);
		} else {
			// Any other quota type is likewise stored unconverted.
			journalDetail.setAmount(originalQuota);
		}
		return journalDetail;
	}

	/**
	* 根据字段所在位置，从分录行或表头取值
	*/
	private Object getValue(DynamicObject bill, DynamicObject row, Field field, ValueGetter fieldValueGetter) {
		// Any non-null entry key, even an empty one, sends the lookup to the row; only a null key
		// reads the bill.
		if (field.getEntryKey() != null) {
			return fieldValueGetter.get(row);
		} else {
			return fieldValueGetter.get(bill);
		}
	}

	/**
	* 根据信用元素获取对应的取数器
	*/
	private ValueGetter getValueGetter(CreditScheme creditScheme, CreditElement element) {
		// Always uses the builder's current context, so a later setContext changes which getter
		// the scheme returns.
		return creditScheme.getValueGetter(getContext(), element);
	}

	/**
	* 根据表头，查找对应的科目
	*/
	private Expression matchExpressionByBill(DynamicObject bill) {
		// Returns null when no expression matches, and the caller then creates no journal.
		List<Expression> expressions = scheme.getExpressions(getContext());
		for (Expression exp : expressions) {
			if (exp.getFilter().isBillMatch(bill)) {
				return exp;
			}
		}
		return null;
	}

	/**
	* 根据分录行，查找对应的科目
	*/
	private Expression matchExpressionByRow(DynamicObject row) {
		// Same first-match rule as the header version, but tested against a single entry row.
		List<Expression> expressions = scheme.getExpressions(getContext());
		for (Expression exp : expressions) {
			if (exp.getFilter().isRowMatch(row)) {
				return exp;
			}
		}
		return null;
	}

	/**
	* 根据币别、汇率表和日期查询汇率
	*/
	private BigDecimal getRate(long srcCurrencyId, long targetCurrencyId, long exchangeRateTableId, Date rateDate) {
		// A null rate means the rate table has no entry; the code below only builds the error
		// message.
		BigDecimal rate = rateLoader.getRate(srcCurrencyId, targetCurrencyId, exchangeRateTableId, rateDate);
		if (rate != null) {
			return rate;
		}
		DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId, "bd_currency");
		DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(targetCurrencyId, "bd_currency");
		DynamicObject exchangeRateTable = BusinessDataServiceHelper.loadSingleFromCache(exchangeRateTableId,
				"bd_exratetable");
		// A missing currency or rate table record shows as an empty name in the message instead of
		// failing the lookup.
		String srcCurrencyName = srcCurrency == null ? "" : srcCurrency.getString("name");
		String targetCurrencyName = targetCurrency == null ? "" : targetCurrency.getString("name");
		String rateTableName = exchangeRateTable == null ? "" : exchangeRateTable.getString("name");
		String message = String.format(
				ResManager.loadKDString("信用额度折算失败，汇率表没有维护对应的汇率，原币为%1$s，目标币为%2$s，汇率表为%3$s。", "RuleBasedJournalBuilder_0", "scmc-ccm",
						new Object[0]),
				srcCurrencyName, targetCurrencyName, rateTableName);
		throw new KDBizException(message);
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	/**
	 * Replacing the scheme leaves dimensionValueGetter and schemeFilter bound to the scheme given
	 * to the constructor.
	 */
	public void setScheme(CreditScheme scheme) {
		this.scheme = scheme;
	}

	public CreditContext getContext() {
		return context;
	}

	public void setContext(CreditContext context) {
		this.context = context;
	}

	/**
	 * 从币别缓存中获取币别（含金额精度），如果不存在，则从数据库加载编码、名称、金额精度并缓存
	 */
	private DynamicObject getAmtPrecisionAndCacheCurrencyMap(long currencyId){
		DynamicObject currencyDO = currencyMap.get(currencyId);
		if(currencyDO == null){
			// Only id, name, number and amtprecision are loaded, so callers must not read other
			// currency fields from the cached object.
			currencyDO = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "id,name,number,amtprecision");
			// Null results are not cached, so an unknown currency id is looked up again on every
			// call.
			if(currencyDO != null)
				currencyMap.put(currencyId, currencyDO);
		}
		return currencyDO;
	}
	
}
