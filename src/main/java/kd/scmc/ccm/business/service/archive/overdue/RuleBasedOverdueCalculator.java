/*
 * Computes, for each credit dimension value of a scheme, either the summed overdue amount or the
 * overdue day count, from bills of the entity that the scheme's bill strategy assigns. calculate
 * reads the strategy and quota type and gets role fields, filter and selectors from
 * OverdueBillQueryConditionMapper. It adds the date, amount and currency columns, queries one
 * DataSet and, when amounts come in several currencies, rebuilds it in the scheme currency. It
 * then groups by role fields and turns each grouped row into a DimensionValue. In day mode it also
 * collects one bill number per dimension for OverDueDayHelper, and a final log lists results when
 * a unified customer code is set.
 */
package kd.scmc.ccm.business.service.archive.overdue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.OverDueDayHelper;
import kd.scmc.ccm.business.helper.OverdueBillQueryConditionMapper;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;
import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.common.util.DateUtil;

public class RuleBasedOverdueCalculator implements IOverdueCalculator {
	private static final Log logger = LogFactory.getLog(RuleBasedOverdueCalculator.class);
	/**
	 * Created with the instance and cleared by close, so calculate can only run before close.
	 */
	private ICreditEntityConService iCreditEntityConService = CreditServiceFactory.doCreateCreditEntityConService();

	/**
	 * Flow: build the query, fetch bills, convert currencies if needed, aggregate per role-field
	 * group, then map groups to dimension values. The returned map has an entry only for groups
	 * that had matching bills, so dimension values without overdue bills are absent rather than
	 * zero.
	 */
	@Override
	public Map<DimensionValue, BigDecimal> calculate(CreditScheme scheme, Set<DimensionValue> dimensionValues) {
		long queryOverdueBeginTime = System.currentTimeMillis();
		logger.info("计算逾期数据 1.开始：" + new Date(queryOverdueBeginTime));

		CreditContext creditContext = CreditContext.get();

		// 解析方案，拼装查询条件和追加字段
		// 获取单据配置
		BillStrategy billStrategy = scheme.getBillStrategy(creditContext.getEntityKey());
		// Chooses between filtering bills to the scheme currency and converting each bill's amount
		// into it.
		boolean isSingleCurrencyControl =scheme.isSingleCurrencyControl();
		int currencyPrecision = scheme.getCurrencyPrecision();

		String calculateDateField = "";// 计算逾期日期字段
		String calculateAmtField = "";// 逾期计算的欠款金额.

		// 按额度类型判断
		String quotaType = scheme.getQuotaType().getQuotaType();
		// Amount mode needs both the amount and the date field, day mode only the date field; any
		// other quota type leaves the date field empty and ends in an empty result below.
		if ("overdueamt".equals(quotaType)) {
			// 计算逾期金额的欠款金额和欠款日期,只查询计算逾期日期字段和计算逾期金额的字段
			calculateAmtField = billStrategy.getCalculateAmt();
			calculateDateField = billStrategy.getCalculateDate();
		} else if ("days".equals(quotaType)) {
			// 计算逾期天数只查询计算逾期日期字段
			calculateDateField = billStrategy.getCalculateDate();
		}
		// 没有设置逾期日期，直接返回空结果
		if (ObjectUtils.isEmpty(calculateDateField)) {
			return new HashMap<>(0);
		}
		String assingEntityKey = billStrategy.getAssingEntityKey();
		EntityConfig entityConfig = iCreditEntityConService.readConfig(assingEntityKey);
		List<Role> roles = scheme.getDimension().getRoles();// 全部分析角色
		List<String> billRoleFields;// 不光有分录上的角色，还可能有客户等主表上的角色

		OverdueBillQueryConditionMapper billCondition = new OverdueBillQueryConditionMapper(scheme, dimensionValues,
				entityConfig);

		// These lists come from the mapper and are appended to below, so selectors must be a
		// mutable list.
		billRoleFields = billCondition.getBillRoleFields();// 从方案拿到分析角色栏位，用于分组聚合
		QFilter filter = billCondition.getFilter();// 拿到方案解析后的过滤条件
		List<String> selectors = billCondition.getSelectors();// 拿到需要查询的字段
		Long cusunicodeId = billCondition.getCusunicodeId();

		Map<DimensionValue, BigDecimal> results = new HashMap<>(dimensionValues.size());
		Map<DimensionValue, String> billnos = new HashMap<>(dimensionValues.size());

		selectors.add(calculateDateField);
		// billno is only read back in day mode, through a second query, but it is selected in both
		// modes.
		selectors.add("billno");// 增加billno字段，便于进行天数逾期明细记录

		Field currencyField = entityConfig.getField(CreditElement.ELEMENT_CURRENCY);
		String currencyFieldKey = currencyField.getKey();
		// When the currency lives on an entry, it is queried as a path: entry key e and field key
		// c give e.c.
		if (currencyField.getEntryKey() != null) {// 币别可能在单据体上
			currencyFieldKey = currencyField.getEntryKey() + "." + currencyField.getKey();
		}
		// Bills without a date are dropped in both modes, so min and date arithmetic never see
		// null.
		filter.and(new QFilter(calculateDateField, "is not null", null));
		if ("overdueamt".equals(quotaType)) {
			selectors.add(calculateAmtField);
			// Single-currency control filters to the scheme currency so amounts can be summed as
			// they are; otherwise the currency column is fetched so each row can be converted.
			if (isSingleCurrencyControl) {
				filter.and(new QFilter(currencyFieldKey, "=", scheme.getCurrency()));
			} else {
				selectors.add(currencyFieldKey);
			}
			// The before-today bound applies only in amount mode; day mode takes any non-null
			// date.
			filter.and(new QFilter(calculateDateField, "<", DateUtil.getStartOfDay(new Date())));// 逾期日期早于当天开始时间
		}

		long getConfigAndFilterTime = System.currentTimeMillis();
		logger.info("计算逾期数据 2.解析方案构造查询条件：" + new Date(getConfigAndFilterTime) + " 耗时："
				+ (getConfigAndFilterTime - queryOverdueBeginTime) + " ms");
		DataSet bills = QueryServiceHelper.queryDataSet("ccm.RuleBasedOverdueCalculator.queryoverdue", assingEntityKey,
				String.join(",", selectors), new QFilter[] { filter }, null);
		DataSet processedBills=null;
		long queryBillTime = System.currentTimeMillis();
		logger.info("计算逾期数据 3.查询单据dataset：" + new Date(queryBillTime) + " 耗时：" + (queryBillTime - getConfigAndFilterTime)
				+ " ms");

		// The copy is what the conversion loop iterates; the original and the copy are both closed
		// at the end.
		DataSet billscopy = bills.copy();
		// 按天划分不需要考虑币别转换
		if ("overdueamt".equals(quotaType)) {
			if (!isSingleCurrencyControl) {// 不是单币别管理，需进行汇率转换
				RowMeta rowMeta = billscopy.getRowMeta();
				DataSetBuilder newBillsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);// 新的dataSet

				Long schemeCurrencyId = scheme.getCurrency();
				Long schemeExchangeRateTableId = scheme.getExchangeRateTable();// 汇率表

				// 循环账单,用#{bill_amount} * #{rate} 转换成 #{amount}
				for (Row bill : billscopy) {
					// 转换结果
					Object[] newRow = new Object[rowMeta.getFieldCount()];
					// Stays zero when no rate is found, so such a bill adds nothing to the sum.
					BigDecimal actual_overdueamt = BigDecimal.ZERO;// 转换后金额
					// 原单金额
					BigDecimal bill_overdueamt = bill.getBigDecimal(calculateAmtField);
					// 原单币别值
					Long billCurrencyId = bill.getLong(currencyFieldKey);
					// Example with precision 2: 100.005 in the scheme currency becomes 100.01
					// (HALF_UP); in another currency at rate 7.1 it becomes 710.0355, rounded to
					// 710.04. Rates are taken as of today, not the bill date.
					if (schemeCurrencyId.longValue() != billCurrencyId.longValue()) {
						BigDecimal rate = CurrencyHelper.getExChangeRate(billCurrencyId, schemeCurrencyId,
								schemeExchangeRateTableId, new Date());

						if (rate != null) {// 获取汇率金额
							actual_overdueamt = bill_overdueamt.multiply(rate).setScale(currencyPrecision,
									RoundingMode.HALF_UP);
						}
					} else {
						actual_overdueamt = bill_overdueamt.setScale(currencyPrecision, RoundingMode.HALF_UP);
					}

					// The amount column is recognised by calculateAmtField ending with the column
					// name; all other columns are copied unchanged so grouping sees the original
					// role values.
					for (String fieldName : rowMeta.getFieldNames()) {
						int fieldIndex = rowMeta.getFieldIndex(fieldName);
						if (calculateAmtField.endsWith(fieldName)) {
							newRow[fieldIndex] = actual_overdueamt;
						} else {
							newRow[fieldIndex] = bill.get(fieldName);
						}
					}
					newBillsBuilder.append(newRow);
				}

				// 处理汇率后的结果
				processedBills = newBillsBuilder.build().groupBy(billRoleFields.toArray(new String[0]))
						.sum(calculateAmtField).finish();
				long calExchangeAmoutTime = System.currentTimeMillis();
				logger.info("计算逾期数据 4.非币别隔离进行金额换算并汇总：" + new Date(calExchangeAmoutTime) + " 耗时："
						+ (calExchangeAmoutTime - queryBillTime) + " ms");
			} else {// 如果是单币别处理，直接进行汇总，不用转换
				long calSumAmtBeginTime = System.currentTimeMillis();
				processedBills = bills.groupBy(billRoleFields.toArray(new String[0])).sum(calculateAmtField).finish();
				long calSumAmtEndTime = System.currentTimeMillis();
				logger.info("计算逾期数据 4.币别隔离不用换算直接汇总：" + new Date(calSumAmtEndTime) + " 耗时：" + (calSumAmtEndTime - calSumAmtBeginTime)
						+ " ms");
			}

		} else {
			// Keeping the earliest date per group keeps the most overdue bill, which gives the
			// largest day count.
			processedBills = bills.groupBy(billRoleFields.toArray(new String[0])).min(calculateDateField).finish();// 取最早的逾期日期
			long calMinDayEndTime = System.currentTimeMillis();
			logger.info("计算逾期数据 4.计算最小逾期天数：" + new Date(calMinDayEndTime) + " 耗时：" + (calMinDayEndTime - queryBillTime)
					+ " ms");
		}

		long buildOverdueResultBeginTime = System.currentTimeMillis();

		logger.info("客户统一码：{}", cusunicodeId);
		StringBuilder logStrBuilder = new StringBuilder("overduecalamt deal bills-begin:");
		logStrBuilder.append(LocalDateTime.now()).append(System.lineSeparator());
		// Each role is filled in the order the scheme dimension lists them, giving one
		// DimensionValue per grouped row.
		for (Row row : processedBills) {
			DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
			for (Role role : roles) {
				Field roleField = entityConfig.getRoleField(role.getRoleType());
				String roleType = role.getRoleType();
				// With a unified customer code, the customer role takes that code instead of the
				// bill's customer, so groups that differ only in customer collapse into one
				// DimensionValue; the branches below merge such rows.
				if (cusunicodeId != 0L && "CUSUNICODE".equals(roleType)) {// 客户统一码角色直接取统一码
					dimensionValue.putValue(role, cusunicodeId);
					continue;
				}
				String roleFieldKey = roleField.getKey();// 有可能是简单表 也有可能是分录字段
				String roleBDEntityKey = role.getBasedataEntityKey();

				MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(roleBDEntityKey);// 角色的基础entity

				// 角色基础资料带masterid时，按主数据取值
				if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
					MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
					if (assEntityType.findProperty(roleField.getKey()) instanceof BasedataProp) {
						roleFieldKey = roleFieldKey + ".masterid";
					}
				}

				// 分录上的字段需带上分录标识取值
				if (roleField.getEntryKey() == null) {
					dimensionValue.putValue(role, row.get(roleFieldKey));
				} else {
					dimensionValue.putValue(role, row.get(roleField.getEntryKey() + "." + roleFieldKey));
				}

			}
			if ("overdueamt".equals(quotaType)) {
				BigDecimal currentCustomAmnt = row.getBigDecimal(calculateAmtField).setScale(currencyPrecision,
						RoundingMode.HALF_UP);

				// Example: two groups that map to unified code U with 50 and 30 yield 50 and then
				// 80, as the second row adds the sum already stored for an equal key.
				if ((cusunicodeId != null) && (cusunicodeId != 0L)) {// 客户统一码：累加相同维度的金额
					BigDecimal customerUnifiedCodeSum = BigDecimal.ZERO;
					if (results.size() > 0)
						for (Map.Entry<DimensionValue, BigDecimal> entry : results.entrySet()) {
							DimensionValue tempDimensionValue = entry.getKey();
							if (tempDimensionValue.equals(dimensionValue)) {
								customerUnifiedCodeSum = customerUnifiedCodeSum.add(entry.getValue());
							}
						}
					BigDecimal currentAllCustomAmnt = currentCustomAmnt.add(customerUnifiedCodeSum).setScale(
							currencyPrecision, RoundingMode.HALF_UP);
					results.put(dimensionValue, currentAllCustomAmnt);
					logStrBuilder.append("overdueamt:{dimensionvalue:").append(dimensionValue.getValue())
							.append(", currentCusAmt:").append(currentCustomAmnt).append("}")
							.append(System.lineSeparator());
					continue;
				}
				// Without a unified code, a later row with an equal DimensionValue replaces the
				// earlier amount.
				results.put(dimensionValue, currentCustomAmnt);
			} else if ("days".equals(quotaType)) {
				// 计算逾期天数
				BigDecimal diffDays = BigDecimal.valueOf(DateUtil.getDiffDays(row.getDate(calculateDateField), new Date()));
				// Rows that meet in one dimension through the unified code keep the most overdue one.
				if (results.containsKey(dimensionValue) && results.get(dimensionValue).compareTo(diffDays) >= 0) {
					continue;
				}
				// The earliest date is looked up again with the original filter and this row's role
				// values. If several bills share that date, queryOne returns only one of them, and
				// that bill number is recorded.
				QFilter dateFilter = new QFilter(calculateDateField, "=", row.getDate(calculateDateField));// 取最小值
				for (String billRoleField : billRoleFields) {
					dateFilter.and(new QFilter(billRoleField, "=", row.get(billRoleField)));
				}
				DynamicObject bill = QueryServiceHelper.queryOne(assingEntityKey, "billno",
						new QFilter[] { filter, dateFilter });// 根据最早逾期日期查询billno，便于记录逾期明细
				// A dimension keeps no bill number when the second query finds nothing, but its
				// day count is still stored.
				if (!ObjectUtils.isEmpty(bill)) {
					billnos.put(dimensionValue, bill.getString("billno"));
				}
				results.put(dimensionValue, diffDays);

			}

		}
		// All three DataSets are closed only after processedBills has been fully iterated.
		bills.close();
		billscopy.close();
		processedBills.close();
		logger.info(logStrBuilder.toString());
		logger.info("计算逾期数据 5.汇总：" + LocalDateTime.now() + " 耗时：" + (System.currentTimeMillis() - buildOverdueResultBeginTime)
				+ " ms");
		// 存储每个受信单据维度的最大逾期天数单据编号（可能同时存在多张单据逾期天数相同）
		cacheOverdueDayBillNo(scheme, billnos);

		// Writes a log only when a unified customer code is present.
		writeCusUnifyIdOverdueLog(results, cusunicodeId);
		return results;
	}

	/**
	 * Any exception while building the log text is caught and logged, so logging never breaks the
	 * calculation result.
	 */
	private void writeCusUnifyIdOverdueLog(Map<DimensionValue, BigDecimal> results, Long cusunicodeId) {
		try {
			if (cusunicodeId == null || cusunicodeId == 0L) {
				return;
			}
			StringBuilder logStrBuilder = new StringBuilder("overduecalamt cusunicode:");
			for (Map.Entry<DimensionValue, BigDecimal> entry : results.entrySet()) {
				DimensionValue key = entry.getKey();
				BigDecimal value = entry.getValue();
				logStrBuilder.append("{dimensionid:").append(key.getDimension().getId()).append(",dimensionValue")
						.append(key.getValue()).append(",overdueAmt:").append(value).append("}")
						.append(System.lineSeparator());
			}
			logger.info(logStrBuilder.toString());
		} catch (Exception exp) {
			logger.error("收集结果日志出现异常", exp);
		}

	}

	/**
	 * Hands each dimension's bill number to OverDueDayHelper, one call per entry.
	 */
	private void cacheOverdueDayBillNo(CreditScheme scheme, Map<DimensionValue, String> billnos) {
		for (Map.Entry<DimensionValue, String> entry : billnos.entrySet()) {
			OverDueDayHelper.cacheOverdueDayDetailBillno(scheme, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Clears the config service; the instance cannot calculate afterwards.
	 */
	@Override
	public void close() throws Exception {
		iCreditEntityConService = null;
	}
}
