/*
 * Builds one journal group per bill for a scheme: at bill level when the bill strategy has no
 * entry key, and per entry row otherwise. SchemeFilter picks the matching bill or rows, and the
 * first scheme expression whose filter also matches supplies the direction. The dimension value
 * comes from a DimensionValueGetter built once for the scheme. A group is added even when no
 * journal matched, so the result always has one group per input bill.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.formulavalue.DimensionValueGetter;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.prefilter.SchemeFilter;
import kd.scmc.ccm.common.util.BillFieldUtils;
import kd.scmc.ccm.common.util.CheckTypeUtils;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 逾期天数、逾期金额方案的流水：只记下单据（或分录行）对应的维度值，不占用额度（金额为零）；
 * 档案余额由逾期单据算出。这类策略可以没有取数公式，所以不读表达式的取数器。
 */
public class OverdueDayJournalBuilder implements JournalBuilder {
	private CreditScheme scheme;
	private CreditContext context;
	private DimensionValueGetter dimensionValueGetter;
	private SchemeFilter schemeFilter;

	public OverdueDayJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
		this.dimensionValueGetter = new DimensionValueGetter(scheme, context);
		this.schemeFilter = new SchemeFilter(scheme, context);
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		List<JournalGroup> journalGroups = new LinkedList<>();
		// A blank entry key means the bill itself is the source; otherwise each row of that entry
		// collection is tested and journaled on its own.
		String entryKey = scheme.getBillStrategy(context.getEntityKey()).getEntryKey();
		for (DynamicObject bill : bills) {
			JournalGroup journalGroup = new JournalGroup();
			journalGroup.setScheme(scheme);
			journalGroup.setBillNo(BillFieldUtils.getBillNO(bill));
			journalGroup.setMainBillId(bill.getLong("id"));
			journalGroup.setMainEntityKey(context.getEntityKey());
			if (StringUtils.isBlank(entryKey)) {
				if (schemeFilter.isBillMatch(bill)) {
					addJournal(journalGroup, bill, null, entryKey);
				}
			} else {
				for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
					if (schemeFilter.isRowMatch(row)) {
						addJournal(journalGroup, bill, row, entryKey);
					}
				}
			}
			// Added even if empty, so a bill outside the scheme still yields a group with no
			// journals.
			journalGroups.add(journalGroup);
		}
		return journalGroups;
	}

	private void addJournal(JournalGroup journalGroup, DynamicObject bill, DynamicObject row, String entryKey) {
		Expression expression = null;
		// Expressions are tried in order and the first match wins; if none matches, no journal is
		// written for that bill or row.
		for (Expression exp : scheme.getExpressions(context)) {
			if (row == null ? exp.getFilter().isBillMatch(bill) : exp.getFilter().isRowMatch(row)) {
				expression = exp;
				break;
			}
		}
		if (expression == null) {
			return;
		}
		EntityConfig entityConfig = scheme.getEntityConfig(context);
		JournalDetail journal = new JournalDetail();
		journal.setJournalType("NORMAL");
		// Only row-level journals carry entry ids; bill-level journals leave them unset.
		if (row != null) {
			journal.setCreateEntryId(row.getLong("id"));
			journal.setEntryId(row.getLong("id"));
		}
		String billNo = BillFieldUtils.getBillNO(bill);
		journal.setCreateBillId(bill.getLong("id"));
		journal.setCreateEntityKey(context.getEntityKey());
		journal.setCreateBillNo(billNo);
		journal.setCreateEntryKey(entryKey);
		journal.setBillId(bill.getLong("id"));
		journal.setEntityId(context.getEntityKey());
		journal.setBillNO(billNo);
		journal.setEntryKey(entryKey);
		// A date value that is not a Date, or an org that is not a DynamicObject, leaves that
		// journal field unset.
		Object billDate = getValue(bill, row, entityConfig.getBillDateField(), CreditElement.ELEMENT_BILLDATE);
		if (billDate instanceof Date) {
			journal.setBillDate((Date) billDate);
		}
		Object org = getValue(bill, row, entityConfig.getOrgField(), CreditElement.ELEMENT_ORG);
		if (org instanceof DynamicObject) {
			journal.setOrg(((DynamicObject) org).getLong("id"));
		}
		journal.setCheckType(CheckTypeUtils.getCheckTypeIdByNumber(scheme.getChecktypenumber()));
		journal.setScheme(scheme);
		journal.setAction(context.getCreditAction());
		journal.setDirection(expression.getDirection().name());
		journal.setBillOp(context.getOperateKey());
		journal.setQuotaType(scheme.getQuotaType().getQuotaType());
		journal.setDimensionValue((DimensionValue) dimensionValueGetter.get(row != null ? row : bill));
		journal.setOriginalamount(BigDecimal.ZERO);
		journal.setAmount(BigDecimal.ZERO);
		journalGroup.getJournals().add(journal);
	}

	private Object getValue(DynamicObject bill, DynamicObject row, Field field, CreditElement element) {
		// The source is chosen by where the configured field lives, not by whether a row is being
		// processed.
		DynamicObject source = field.getEntryKey() != null ? row : bill;
		return scheme.getValueGetter(context, element).get(source);
	}
}
