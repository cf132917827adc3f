/*
 * Builds credit journals for privilege bills, with the scheme and credit context fixed for each
 * builder instance. Each bill yields one JournalGroup holding exactly one JournalDetail, whose
 * direction is always REDUCE. The detail records the privilege bill as its creator and the bill it
 * references as its source. It takes the action and operation from the context, and picks its date
 * field and amount field from the scheme's entity configuration and check type.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.QuotaType;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * description: this class is used to build the journal of a privilege bill
 */
public class PrivilegeBillJournalBuilder implements JournalBuilder {

	private CreditScheme scheme;
	private CreditContext context;

	public PrivilegeBillJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {

		List<JournalGroup> journalGroups = new LinkedList<>();
		for (DynamicObject bill : bills) {
			JournalGroup journalGroup = buildJournals(bill);
			journalGroups.add(journalGroup);
		}

		return journalGroups;
	}

	private JournalGroup buildJournals(DynamicObject bill) {
		JournalGroup journalGroup = new JournalGroup();

		journalGroup.setScheme(scheme);
		journalGroup.setBillNo(bill.getString("billno"));
		journalGroup.setMainBillId(bill.getLong("id"));
		journalGroup.setMainEntityKey(bill.getDataEntityType().getName());

		List<JournalDetail> journals = new ArrayList<>();
		journalGroup.setJournals(journals);
		JournalDetail journal = createJournal(bill);
		journals.add(journal);

		return journalGroup;

	}

	private JournalDetail createJournal(DynamicObject bill) {
		// The entity configuration is fetched again for every bill and decides which bill field
		// supplies the business date.
		EntityConfig entityConfig = scheme.getEntityConfig(context);
		JournalDetail journal = new JournalDetail();

		journal.setOrg(bill.getDynamicObject("org").getLong("id"));
		journal.setScheme(scheme);

		Dimension dimension = scheme.getDimension();
		DimensionValue dimensionValue = new DimensionValue(dimension);
		// The dimension value is copied as stored on the bill rather than rebuilt from role
		// fields.
		dimensionValue.setValue(bill.getString("dimensionvalue"));
		journal.setDimensionValue(dimensionValue);

		// 信控单据信息
		journal.setCreateBillId(bill.getLong("id"));
		journal.setCreateBillNo(bill.getString("billno"));
		journal.setCreateEntityKey(context.getEntityKey());

		// 源单信息
		journal.setEntityId(bill.getDynamicObject("srcbillentity").getString("number"));
		journal.setBillNO(bill.getString("srcbillno"));
		journal.setBillId(bill.getLong("srcbillid"));
		// 信控动作
		journal.setAction(context.getCreditAction());
		// 信控回调行为
		journal.setBillOp(context.getOperateKey());

		// 业务日期：未配置日期字段时取当前日期，日期字段为空时取申请日期
		Field dateField = entityConfig.getBillDateField();
		if (dateField != null) {
			if (StringUtils.isBlank(dateField.getKey())) {
				journal.setBillDate(bill.getDate("applydate"));
			} else {
				journal.setBillDate(bill.getDate(dateField.getKey()));
			}
		} else {
			journal.setBillDate(new Date());
		}

		// 额度
		QuotaType quotaType = scheme.getQuotaType();
		journal.setQuotaType(quotaType.getQuotaType());

		// 政策:privilegedamount，账期:privilegedday
		BigDecimal amount = bill.getBigDecimal("privilegedamount");
		String checktype = scheme.getChecktypenumber();
		// For this check type number the amount comes from privilegedday instead of
		// privilegedamount; every other scheme keeps the privilegedamount value.
		if ("KZFW011".equals(checktype)) {
			amount = bill.getBigDecimal("privilegedday");
		}

		// 额度类型为特权金额时设置币别精度
		if ("privilegeamt".equals(quotaType.getQuotaType())) {
			journal.setOriginalUnitPrecision(scheme.getCurrencyPrecision());
			journal.setUnitPrecision(scheme.getCurrencyPrecision());
		}

		// The amount is used as read, with no sign check and no absolute value.
		journal.setDirection("REDUCE");
		journal.setOriginalamount(amount);
		journal.setAmount(amount);

		// 币别
		journal.setOriginalunit(scheme.getCurrency());
		journal.setUnit(scheme.getCurrency());
		// The rate is one because amounts are taken as already in the scheme currency.
		journal.setConversionrate(BigDecimal.ONE);

		return journal;
	}

}
