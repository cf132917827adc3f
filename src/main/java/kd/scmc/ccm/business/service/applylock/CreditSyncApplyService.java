/*
 * Holds distributed locks on credit archives while credit journals are applied. tryApplyUpdate
 * builds one key per journal from its scheme id and dimension value and takes a reentrant DLock
 * for each. Any journal group with a key that cannot be locked is dropped, and a failed
 * CheckResult is returned for it. Every key that is locked is appended to successfulLockKeys.
 * close, unlockAll and both releaseApplyUpdate overloads later force-unlock those keys, so a
 * caller locks first and releases once the update ends.
 */
package kd.scmc.ccm.business.service.applylock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;

/**
 * 信用积分变动相关 并发处理服务实现类
 */
public class CreditSyncApplyService implements ICreditSyncApplyService {
	private static final Log logger = LogFactory.getLog(CreditSyncApplyService.class);

	private static final String LOCKTIMEPARAMKEY = "locktime";
	private static final String CCM_APPID = "0N6JIY2ETSPF";

	/**
	 * Keys locked by this instance, appended on each successful tryLock, so a key locked twice
	 * appears here twice.
	 */
	private List<String> successfulLockKeys = new LinkedList<>();

	/**
	 * 预获取信用档案锁
	 */
	@Override
	public List<CheckResult> tryApplyUpdate(List<JournalGroup> journalGroupList) {
		// 获取落单期间，当前单据中，需要对应信用档案
		logger.info("JournalGroup  start  get lock…");
		List<CheckResult> unlockArchiveList = new ArrayList<>(journalGroupList.size());
		Set<String> unLockKeys = new HashSet<>(16);
		for (Iterator<JournalGroup> jgIterator = journalGroupList.iterator(); jgIterator.hasNext(); ) {
			JournalGroup journalGroup = jgIterator.next();
			for (JournalDetail journal : journalGroup.getJournals()) {
				String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
				// A key that has already failed is not retried, so later groups that share it fail
				// at once without another lock attempt.
				if (!unLockKeys.contains(lockKey) && tryLock(lockKey)) {
					continue;
				}
				// 锁未获取到：记录失败结果并移除该单据分组
				unLockKeys.add(lockKey);
				CheckResult checkResult = new CheckResult(journalGroup.getScheme(), journalGroup.getMainEntityKey());
				checkResult.setSuccess(false);
				checkResult.setBillno(journalGroup.getBillNo());
				String messageTemplate = ResManager.loadKDString("单据对应的信用档案存在并发锁“%s”，请稍后再试。",
						"CreditSyncApplyService_0", "scmc-ccm", new Object[0]);
				checkResult.setMessage(String.format(messageTemplate, lockKey));
				unlockArchiveList.add(checkResult);
				// Removes the group from the caller's own list, so the caller is left with only
				// the groups whose journals were all locked; keys already locked for this group's
				// earlier journals stay in successfulLockKeys.
				jgIterator.remove();
				break;
			}
		}
		if (unlockArchiveList.size() > 0) {
			CreditLogCollectInfo.collectCreditLogInfo("nogetcreditlock", unlockArchiveList);
			logger.info("未获取到并发锁的档案如下：{}", unlockArchiveList);
		}
		logger.info("JournalGroup get lock end…");
		return unlockArchiveList;
	}

	/**
	 * 完成并发锁服务
	 */
	@Override
	public void releaseApplyUpdate() {
		this.close();
	}

	@Override
	public void releaseApplyUpdate(List<String> lockKeys) {
		// Replaces the recorded keys with the caller's list, so only those keys are
		// force-unlocked, and any later tryLock call appends to that list.
		this.successfulLockKeys = lockKeys;
		this.close();
	}

	@Override
	public List<String> getSuccessfulLockKeys() {
		return successfulLockKeys;
	}

	public boolean tryLock(String lockKey) {
		// 获取分布式锁
		DLock reentrantLock = DLock.createReentrant(lockKey);
		reentrantLock.fastMode();
		// 上锁时长取自应用参数
		boolean getLockSuccess = false;
		int Lock_Time = getLockTimeAPPParam();
		getLockSuccess = reentrantLock.tryLock(Lock_Time);
		if (getLockSuccess) {
			this.successfulLockKeys.add(lockKey);
		}
		return getLockSuccess;
	}

	public void unlockAll() {
		// 节点锁已成功的key
		DLock.forceUnlock(successfulLockKeys.toArray(new String[]{}));
	}

	@Override
	public void close() {
		this.unlockAll();
		logger.info("credit synclock service close success" );
	}

	private int getLockTimeAPPParam() {
		int Lock_Time = 10000;
		Long orgID = RequestContext.get().getOrgId();
		AppParam appParam = new AppParam(CCM_APPID, "03", orgID, 0L);
		Object lockTimeValue = SystemParamServiceHelper.loadAppParameterFromCache(appParam, LOCKTIMEPARAMKEY);
		// Only a positive value overrides the default: null or 0 keeps 10000, while a stored 5000
		// gives 5000.
		if (lockTimeValue != null && ((Integer) lockTimeValue).intValue() > 0) {
			Lock_Time = ((Integer) lockTimeValue).intValue();
		}
		return Lock_Time;
	}

	private CreditSyncApplyService() {

	}

	/**
	 * Each call yields a new instance with its own empty key list, so lock state is never shared
	 * between instances.
	 */
	public static CreditSyncApplyService doCreate() {
		return new CreditSyncApplyService();
	}

}
