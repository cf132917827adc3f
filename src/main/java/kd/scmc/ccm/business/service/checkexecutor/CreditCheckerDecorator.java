/*
 * Wraps another CreditChecker: an ArchiveQuotaManager is built over the archives before
 * delegating, and its rollback runs once if any returned result failed. The wrapped checker's list
 * is returned unchanged.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

public class CreditCheckerDecorator implements CreditChecker {
	private CreditChecker checker;

	public CreditCheckerDecorator(CreditChecker checker) {
		this.checker = checker;

	}

	@Override
	public List<CheckResult> check(JournalGroup journalGroup, ArchiveCollection archives) {
		// 装饰器增强额度归档管理器，经过装饰器处理后 ，可以自动回滚已经被操作过的额度
		ArchiveQuotaManager archiveQuotaManager = new ArchiveQuotaManager(archives);

		List<CheckResult> resultList = checker.check(journalGroup, archives);

		// 遍历如果有校验失败的结果，直接进行回滚
		if (null == resultList || resultList.isEmpty()) {
			return resultList;
		}
		// Null or empty lists skip rollback, and the break keeps rollback to one call however many
		// results fail.
		for (CheckResult result : resultList) {
			if (!result.isSuccess()) {
				archiveQuotaManager.rollback();
				break;
			}
		}

		return resultList;
	}
}
