/*
 * Two Runnable variants share one run method that reads the UpdateCache stored in the "ccm" app
 * cache under the current request's key: the default one for commit and Rollback for rollback.
 * Only the commit variant, and only when the recorded journal operation is "delete", rebuilds
 * journal groups and archives from that record and hands them to CreditUpdateHelper. The cleanup
 * in the finally block runs even if that update throws.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.CreditUpdateHelper;
import kd.scmc.ccm.business.pojo.SimpleArchiveInfo;
import kd.scmc.ccm.business.pojo.UpdateCache;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.common.util.CcmCacheUtil;

/**
 * Runs once the bill operation's transaction has ended. On commit it applies what the credit update of
 * the current request recorded (UpdateCache under CcmCacheUtil's key): for a reverse operation
 * the loaded journals are deleted and the main archives take the figures worked out in memory;
 * on rollback nothing is applied. In every case the record is removed and its lock keys are released.
 */
public class CreditOpTxListener implements Runnable {
	private static final Log logger = LogFactory.getLog(CreditOpTxListener.class);
	/**
	 * True for the commit variant; false makes run skip the update and only clean up.
	 */
	private final boolean committed;

	public CreditOpTxListener() {
		this(true);
	}

	protected CreditOpTxListener(boolean committed) {
		this.committed = committed;
	}

	/** Runs when the bill operation's transaction rolls back. */
	public static class Rollback extends CreditOpTxListener {
		public Rollback() {
			super(false);
		}
	}

	@Override
	public void run() {
		String cacheKey = CcmCacheUtil.getCacheKey();
		IAppCache appCache = AppCache.get("ccm");
		UpdateCache updateCache = appCache.get(cacheKey, UpdateCache.class);
		// No record means no credit update ran for this request, so there is no work to apply and
		// no lock to release.
		if (updateCache == null) {
			return;
		}
		try {
			if (committed && "delete".equals(updateCache.getOpJournal())) {
				CreditUpdateHelper.exeCreditUpdate(getJournalGroups(updateCache), getArchives(updateCache), "delete");
			}
		} finally {
			// Removed in every case, so a second run for the same key finds nothing and returns
			// early.
			appCache.remove(cacheKey);
			List<String> lockKeys = updateCache.getSuccessfulLockKeys();
			if (lockKeys != null && !lockKeys.isEmpty()) {
				ICreditSyncApplyService lockService = CreditServiceFactory.doCreateCreditSyncApplyService();
				// The keys are copied into a new list before they are handed to the release
				// service.
				lockService.releaseApplyUpdate(new ArrayList<>(lockKeys));
			}
			logger.info("credit update after " + (committed ? "commit" : "rollback") + " done: " + cacheKey);
		}
	}

	private List<JournalGroup> getJournalGroups(UpdateCache updateCache) {
		// All journal ids go into one group whose details carry only the id; e.g. ids "101" and
		// "102" give one group with two details. A non-numeric id makes Long.valueOf throw.
		JournalGroup journalGroup = new JournalGroup();
		for (String journalId : updateCache.getJournalIdList()) {
			JournalDetail journal = new JournalDetail();
			journal.setJournalId(Long.valueOf(journalId));
			journalGroup.getJournals().add(journal);
		}
		return Collections.singletonList(journalGroup);
	}

	private List<CreditArchive> getArchives(UpdateCache updateCache) {
		// Keyed by id so each loaded row can be matched back to its info; a duplicate id keeps the
		// last info.
		Map<Long, SimpleArchiveInfo> infos = new HashMap<>();
		for (SimpleArchiveInfo info : updateCache.getArchiveInfos()) {
			infos.put(Long.valueOf(info.getId()), info);
		}
		List<CreditArchive> archives = new ArrayList<>(infos.size());
		// With no archive infos the load is skipped and an empty list is returned.
		if (infos.isEmpty()) {
			return archives;
		}
		DynamicObject[] rawArchives = BusinessDataServiceHelper.load("ccm_archive",
				"billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version",
				new QFilter[] { new QFilter("id", "in", infos.keySet()) });
		for (DynamicObject rawArchive : rawArchives) {
			SimpleArchiveInfo info = infos.get(rawArchive.getLong("id"));
			// The loaded balance, increase sum and reduce sum are overwritten with the figures
			// held in the record, so the update uses those values instead of the stored ones.
			rawArchive.set("balance", new BigDecimal(info.getBalance()));
			rawArchive.set("increasesum", new BigDecimal(info.getIncreaseSum()));
			rawArchive.set("reducesum", new BigDecimal(info.getReduceSum()));
			CreditArchive archive = new CreditArchive();
			archive.setId(rawArchive.getLong("id"));
			archive.getRawArchives().add(rawArchive);
			archives.add(archive);
		}
		return archives;
	}
}
