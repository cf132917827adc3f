/*
 * Builds credit journals for balance adjustment bills. Each bill becomes one JournalGroup, and
 * each row of its entry table becomes one JournalDetail. The scheme named on the bill is resolved
 * once per bill and shared by all its rows; it supplies quota type, check type, dimension and
 * currency. A row's signed amount sets the direction, and its role fields form the dimension
 * value. getAdjustBillSelectors gathers the header field keys plus every role field and role type
 * key.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.QuotaType;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.CheckTypeUtils;

/**
 * description: this class is used to the build journal which action type is “adjust”
 */
public class AdjustBillJournalBuilder implements JournalBuilder {

	/**
	 * A HashSet drops duplicates if a role field key also appears among the fixed keys or the role
	 * type keys.
	 */
	public Set<String> getAdjustBillSelectors() {
		Set<String> fieldKeys = new HashSet<>(16);
		fieldKeys.add("scheme");
		fieldKeys.add("org");
		fieldKeys.add("currency");
		fieldKeys.add("amount");
		fieldKeys.add("billno");
		fieldKeys.add("archiveid");
		fieldKeys.add("dimensionvalue");
		fieldKeys.add("adjustdate");
		for (String roleField : BillEntityHelper.getAllRoleFields()) {
			fieldKeys.add(roleField);
		}
		for (String roleType : BillEntityHelper.getAllRoleTypeFields()) {
			fieldKeys.add(roleType);
		}
		return fieldKeys;
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> balanceAdjustments) {

		List<JournalGroup> journalGroups = new LinkedList<>();
		for (DynamicObject bill : balanceAdjustments) {
			JournalGroup journalGroup = buildJournals(bill);
			journalGroups.add(journalGroup);
		}

		return journalGroups;

	}

	public JournalGroup buildJournals(DynamicObject balanceAdjustment) {
		JournalGroup journalGroup = new JournalGroup();
		// The scheme is looked up by the bill's own scheme id, so bills under different schemes in
		// one batch each get their own scheme.
		ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(null);
		CreditScheme scheme = schemeService.getCreditSchemeById(balanceAdjustment.getLong("scheme.id"));
		journalGroup.setScheme(scheme);

		journalGroup.setBillNo(balanceAdjustment.getString("billno"));
		journalGroup.setMainBillId(balanceAdjustment.getLong("id"));
		journalGroup.setMainEntityKey(balanceAdjustment.getDataEntityType().getName());

		List<JournalDetail> journals = new ArrayList<>();
		// The list is attached before it is filled, so the rows appended below land in the list
		// the group already holds.
		journalGroup.setJournals(journals);

		DynamicObjectCollection entry = balanceAdjustment.getDynamicObjectCollection("entry");
		// An entry table with no rows yields a group with an empty journal list.
		for (DynamicObject row : entry) {
			JournalDetail journal = createJournal(balanceAdjustment, row, scheme);
			journals.add(journal);
		}

		return journalGroup;

	}

	private JournalDetail createJournal(DynamicObject balanceAdjustment, DynamicObject row, CreditScheme scheme) {
		JournalDetail journal = new JournalDetail();

		journal.setOrg(balanceAdjustment.getDynamicObject("org").getLong("id"));
		journal.setScheme(scheme);
		journal.setQuotaType(scheme.getQuotaType().getQuotaType());
		journal.setCheckType(CheckTypeUtils.getCheckTypeIdByNumber(scheme.getChecktypenumber()));
		journal.setJournalType("NORMAL");

		Dimension dimension = scheme.getDimension();
		DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getId());
		DimensionValue dimensionValue = new DimensionValue(dimension);
		// The dimension value comes from this row's role fields, in the order given by the
		// dimension's field mapper, not from the bill header.
		dimensionValue.setValue(getDimensionValueStr(row, mapper.getRoleFieldKeys()));
		journal.setDimensionValue(dimensionValue);

		// 信控单据信息，此处为调整单
		journal.setCreateEntityKey(balanceAdjustment.getDataEntityType().getName());
		journal.setCreateBillNo(balanceAdjustment.getString("billno"));
		journal.setCreateBillId(balanceAdjustment.getLong("id"));
		journal.setCreateEntryKey("entry");
		journal.setCreateEntryId(row.getLong("id"));

		// 单据编号
		journal.setEntityId(balanceAdjustment.getDataEntityType().getName());
		journal.setBillNO(balanceAdjustment.getString("billno"));
		journal.setBillId(balanceAdjustment.getLong("id"));
		journal.setEntryKey("entry");
		journal.setEntryId(row.getLong("id"));

		// 信控动作
		journal.setAction("ADJUST");
		// 信控回调行为
		journal.setBillOp("audit");

		// 调整日期作为业务日期
		journal.setBillDate(balanceAdjustment.getDate("adjustdate"));

		// 额度
		QuotaType quotaType = scheme.getQuotaType();
		journal.setQuotaType(quotaType.getQuotaType());
		BigDecimal amount = row.getBigDecimal("amount");
		// A negative amount is stored as its absolute value with direction REDUCE; zero and
		// positive amounts stay as read with INCREASE. For example, -50 gives REDUCE 50 and 0
		// gives INCREASE 0.
		if (isReduceDirection(amount)) {
			// 金额为负数，方向为减少，取绝对值
			journal.setDirection("REDUCE");
			journal.setOriginalamount(amount.abs());
			journal.setAmount(amount.abs());
		} else {
			// 金额为非负数，方向为增加
			journal.setDirection("INCREASE");
			journal.setOriginalamount(amount);
			journal.setAmount(amount);
		}
		// 币别
		journal.setOriginalunit(scheme.getCurrency());
		journal.setOriginalUnitPrecision(scheme.getCurrencyPrecision());
		journal.setUnit(scheme.getCurrency());
		journal.setUnitPrecision(scheme.getCurrencyPrecision());
		// Amounts are taken as already in the scheme currency, so the original and converted units
		// match and the rate is one.
		journal.setConversionrate(BigDecimal.ONE);

		return journal;
	}

	/**
	 * Joins each role field's masterid with hyphens, so masterids 101 and 202 give 101-202. Every
	 * mapped role field must be set on the row, because its value is read without a null check.
	 */
	private String getDimensionValueStr(DynamicObject row, List<String> roleFieldKeys) {
		List<String> pkValues = new ArrayList<>(roleFieldKeys.size());
		for (String roleFieldKey : roleFieldKeys) {
			DynamicObject roleFieldValue = row.getDynamicObject(roleFieldKey);
			pkValues.add(roleFieldValue.getString("masterid"));
		}
		return String.join("-", pkValues);
	}

	private boolean isReduceDirection(BigDecimal amount) {
		return amount.compareTo(BigDecimal.ZERO) < 0;
	}

}
