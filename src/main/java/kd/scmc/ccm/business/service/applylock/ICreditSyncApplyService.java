/*
 * Contract for locking credit archives before journals are applied and releasing them afterwards;
 * because it is AutoCloseable, it can be used in try-with-resources.
 */
package kd.scmc.ccm.business.service.applylock;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * description: 信用积分变动相关 并发处理服务
 */
public interface ICreditSyncApplyService extends AutoCloseable {

	/**
	 * 预获取信用档案锁
	 */
	List<CheckResult> tryApplyUpdate(List<JournalGroup> journalGroupList);

	/**
	 * 完成并发锁服务
	 */
	void releaseApplyUpdate();

	/**
	 * 完成并发锁服务
	 */
	void releaseApplyUpdate(List<String> lockKeys);

	List<String> getSuccessfulLockKeys();
}
