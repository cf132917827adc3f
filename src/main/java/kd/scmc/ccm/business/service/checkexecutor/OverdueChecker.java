/*
 * Fails a journal group when a journal's archive shows overdue beyond its quota, reading days or
 * amount from the scheme's quota type. For "days", calPrivilegeDay first sums the privilege-day
 * journal rows per bill, and each journal's overdue days are reduced by its bill's total. The
 * first failing journal sets the message on one shared CheckResult and is returned alone. When no
 * journal fails, the list is empty.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.helper.OverDueDayHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;

/**
 * 逾期天数校验器
 *
 */
public class OverdueChecker implements CreditChecker {

	@Override
	public List<CheckResult> check(JournalGroup journalGroup, ArchiveCollection archives) {
		List<CheckResult> resultList = new ArrayList<>();
		CreditScheme scheme = journalGroup.getScheme();
		String quotaType = scheme.getQuotaType().getQuotaType();
		String entityKey = journalGroup.getMainEntityKey();
		CheckResult result = new CheckResult(scheme, entityKey);
		result.setSuccess(true);
		// Stays empty for other quota types, so the privilege deduction below is skipped.
		Map<Long, Integer> privilegeDayMap = new HashMap<>(8);
		if ("days".equals(quotaType)) {
			// 按逾期天数的要计算特批天数
			privilegeDayMap = calPrivilegeDay(journalGroup);
		}
		for (JournalDetail journal : journalGroup.getJournals()) {
			CreditArchive archive = archives.get(journal.getDimensionValue());
			if (archive == null) {
				continue;
			}
			// intValue truncates the quota to whole units.
			int maxOverdue = archive.getQuota().intValue();
			// The balance is negated so days beyond the quota become positive. intValue drops any
			// fraction of days; an overdue amount is compared and shown with its decimals below.
			int currentOverdue = 0 - archive.getBalance().intValue();
			int privilegeDay = 0;
			if (!ObjectUtils.isEmpty(privilegeDayMap)) {
				// Bills with no privilege rows deduct 0, and journals of the same bill all deduct
				// the same summed total.
				privilegeDay = privilegeDayMap.getOrDefault(journal.getBillId(), 0);
				currentOverdue = currentOverdue - privilegeDay;
			}
			result.setBillno(journal.getBillNO());
			// Example for days: quota 30 and balance -5 give currentOverdue 5. With 3 privilege
			// days it drops to 2 and fails, reporting 2+30+3 = 35 days; 5 privilege days bring it
			// to 0 and it passes. The signum test catches amount balances such as -0.5, which
			// intValue turns into 0.
			if (currentOverdue > 0 || "overdueamt".equals(quotaType) && archive.getBalance().signum() < 0) {
				String overdueBillno = OverDueDayHelper.getOverdueDayDetailBillno(scheme,
						journal.getDimensionValue());
				result.setSuccess(false);
				// For a quota type that is neither "days" nor "overdueamt", a positive
				// currentOverdue still fails, but no message is set.
				if ("days".equals(quotaType)) {
					if (privilegeDay != 0) {
						result.setMessage(String.format(ResManager.loadKDString("信用控制管理逾期天数校验，允许逾期%1$s天，特批天数%2$s天，当前已经逾期%3$s天，逾期单据编号为%4$s。","OverdueChecker_0", "scmc-ccm", new Object[] {}),
								maxOverdue, privilegeDay,
								currentOverdue + maxOverdue + privilegeDay, overdueBillno));
					} else {
						result.setMessage(String.format(ResManager.loadKDString("信用控制管理逾期天数校验，允许逾期%1$s天，单据“%3$s”当前已逾期%2$s天。", "OverdueChecker_1", "scmc-ccm", new Object[] {}),
								maxOverdue, currentOverdue + maxOverdue, overdueBillno));
					}
				} else if ("overdueamt".equals(quotaType)) {
					String messageTemplate = ResManager.loadKDString("信用控制管理逾期金额校验，允许逾期额度%1$s%2$s，当前超额%3$s%4$s。",
							"OverdueChecker_2", "scmc-ccm", new Object[] {});
					// 设置币别精度
					DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
							Long.valueOf(scheme.getCurrency()),
							"bd_currency");
					int precision = currency.getInt("amtprecision");
					String sign = currency.getString("sign");

					String displayQuota = archive.getQuota()
							.setScale(precision,RoundingMode.HALF_UP).toPlainString();
					// Shows the negated balance, the amount beyond the quota, rounded HALF_UP: at
					// precision 2 a balance of -0.005 shows 0.01.
					String displayAmount = archive.getBalance().negate()
							.setScale(precision,RoundingMode.HALF_UP).toPlainString();

					String message = String.format(messageTemplate, sign, displayQuota, sign,
							displayAmount);
					result.setMessage(message);
				}
				resultList.add(result);
				return resultList;
			}
		}
		return resultList;
	}

	/**
	 * 获取单据特批天数
	 * 
	 * @param journalGroup
	 * @return 单据ID到特批天数合计的映射
	 */
	private Map<Long, Integer> calPrivilegeDay(JournalGroup journalGroup) {
		// Each filter is an independent IN set, so a row matches when its bill id and its entity
		// id each appear somewhere in the group, not necessarily on the same journal.
		Map<Long, Integer> privilegeDayMap = new HashMap<>();
		Set<Long> billIdSet = journalGroup.getJournals().stream()
				.map(JournalDetail::getBillId).collect(Collectors.toSet());
		Set<String> entityKeySet = journalGroup.getJournals().stream()
				.map(JournalDetail::getEntityId).collect(Collectors.toSet());
		QFilter billIdFilter = new QFilter("billid", "in", billIdSet);
		QFilter entityKeyFilter = new QFilter("entityid", "in", entityKeySet);
		QFilter quotaTypeFilter = new QFilter("quotatype", "=",
				"privilegeday");
		// 增加BILLID及ENTITYID作为过滤条件
		DynamicObjectCollection privilegeJournalInfo = QueryServiceHelper.query(
				"ccm_journaldetail", "billid,amount",
				new QFilter[] { billIdFilter, entityKeyFilter, quotaTypeFilter });
		for (DynamicObject privilegeJournal : privilegeJournalInfo) {
			long billId = privilegeJournal.getLong("billid");
			int day = privilegeJournal.getInt("amount");
			// Rows for the same bill are summed: rows of 2 and 3 days for bill 7 give 5.
			if (null != privilegeDayMap.get(billId)) {
				privilegeDayMap.put(billId, privilegeDayMap.get(billId) + day);
			} else {
				privilegeDayMap.put(billId, day);
			}
		}
		return privilegeDayMap;
	}

}
