/*
 * Fails a journal group when any journal's overdue-amount archive has a negative balance after
 * rounding to the scheme currency's precision. One CheckResult is shared across the loop and is
 * added only on the first failure, so the list holds one failed result, or is empty when every
 * balance is zero or above.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;

/**
 * 逾期金额校验器
 */
public class OverdueAmountChecker implements CreditChecker {

	@Override
	public List<CheckResult> check(JournalGroup journalGroup, ArchiveCollection archives) {
		List<CheckResult> results = new ArrayList<>(archives.size());
		CreditScheme scheme = journalGroup.getScheme();
		String entityKey = journalGroup.getMainEntityKey();
		CheckResult result = new CheckResult(scheme, entityKey);
		result.setSuccess(true);
		// 设置币别精度
		DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
				Long.valueOf(scheme.getCurrency()), "bd_currency");
		// Precision and sign come from the scheme's currency and drive both the rounding and the
		// message text.
		int precision = currency.getInt("amtprecision");
		String sign = currency.getString("sign");

		for (JournalDetail journal : journalGroup.getJournals()) {
			CreditArchive archive = archives.get(journal.getDimensionValue());
			if (archive == null) {
				continue;
			}
			BigDecimal maxOverdueAmount = archive.getQuota().setScale(precision,
					BigDecimal.ROUND_HALF_UP);
			// Rounding happens before the sign test: at precision 2 a balance of -0.004 becomes
			// 0.00 and passes.
			BigDecimal currentOverdueAmount = archive.getBalance().setScale(precision,
					BigDecimal.ROUND_HALF_UP);
			// Overwritten for each journal, so on failure it holds the failing journal's bill
			// number.
			result.setBillno(journal.getBillNO());
			if (currentOverdueAmount.compareTo(BigDecimal.ZERO) < 0) {
				result.setSuccess(false);
				String schemeName = scheme.getName();
				String messageTemplate=ResManager.loadKDString("单据在信控方案“%1$s”中，允许逾期额度为%2$s%3$s，实际逾期额度为%4$s%5$s，当前超额为%6$s%7$s。",
					"OverdueAmountChecker_0", "scmc-ccm", new Object[] {});

				String quota = maxOverdueAmount.setScale(precision,RoundingMode.HALF_UP).toPlainString();
				// The balance is the quota minus the actual overdue amount. For example, quota
				// 1000 and balance -200 show an actual overdue of 1200 and an excess of 200.
				String actualOverdueAmount = maxOverdueAmount.subtract(currentOverdueAmount)
						.setScale(precision,RoundingMode.HALF_UP).toPlainString();
				String overdueAmount = currentOverdueAmount.negate().setScale(precision,RoundingMode.HALF_UP).toPlainString();
				String message = String.format(messageTemplate, schemeName, sign, quota,
						sign, actualOverdueAmount, sign, overdueAmount);
				result.setMessage(message);
				results.add(result);
				return results;
			}
		}
		return results;
	}

}
