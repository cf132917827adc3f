package kd.scmc.ccm.business.service.checkexecutor;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

/**
 * 信控校验
 */
public interface CreditChecker {

	/**
	 * 校验
	 */
	List<CheckResult> check(JournalGroup journalGroup, ArchiveCollection archives);

}
