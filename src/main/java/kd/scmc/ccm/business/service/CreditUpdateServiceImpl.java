/*
 * Runs the credit-control update for a batch of business bills in one transaction. For each
 * effective credit scheme it builds or loads journal groups, creates snapshots, then validates and
 * updates the scheme's credit archives, and collects all check results. Journal groups from every
 * scheme go into a save list or, for reverse operations, a delete list. After the loop it checks
 * for duplicate journals, then either writes the save path through CreditUpdateHelper or records
 * archive figures for the delete path, and puts an UpdateCache into the "ccm" app cache. Any
 * exception releases the sync locks, adds the error to the results and marks the transaction for
 * rollback.
 */
package kd.scmc.ccm.business.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.CreditUpdateHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.SimpleArchiveInfo;
import kd.scmc.ccm.business.pojo.UpdateCache;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.journal.CreditJournalCreateServiceImpl;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.business.service.snapshot.ICreditSnapshotCreateService;
import kd.scmc.ccm.common.helper.SysParamHelper;
import kd.scmc.ccm.common.util.CcmCacheUtil;
import kd.scmc.ccm.common.util.CreditContext;

public class CreditUpdateServiceImpl extends AbstractCreditService {
	private static final Log logger = LogFactory.getLog(CreditUpdateServiceImpl.class);

	/**
	 * The scheme service is built from this.bills after super(...) has stored them, so it resolves
	 * schemes for the same bills this service processes.
	 */
	public CreditUpdateServiceImpl(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey,
			String opKey, Map<String, Object> otherParams) {
		super(bills, operateEntryIds, operateEntryKey, opKey, otherParams);
		schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(this.bills);
		creditSyncLockService = CreditServiceFactory.doCreateCreditSyncApplyService();
	}

	/**
	 * Supplies the effective credit schemes for the bills; close() sets it to null.
	 */
	private ICreditSchemeService schemeService;

	/**
	 * Takes credit sync locks for journal groups and tracks the keys it locked. Those keys go into
	 * the update cache; the locks are released on failure and the service is closed in close().
	 */
	private ICreditSyncApplyService creditSyncLockService;

	@Override
	public List<Map<String, Object>> invokeMicroService() {
		logger.info("CreditUpdateServiceImpl start: {}", LocalDateTime.now());
		// The entity key is read from bills[0], so the bills array must hold at least one element.
		CreditContext ctx = CreditContext.create(bills[0].getDataEntityType().getName(),
				opKey, "UPDATE",super.otherParams);
		List<CheckResult> resultList = new LinkedList<CheckResult>();
		List<JournalGroup> saveableJournalGroups = new LinkedList<>();
		List<JournalGroup> deleteableJournalGroups = new LinkedList<>();
		List<CreditArchive> updateableArchives = new LinkedList<>();
		// Every write below runs under this handle; it is marked for rollback on any exception and
		// is closed in the finally block.
		TXHandle tx = TX.required();
		try {
			// Must run before any result logging, because it puts the log info on the
			// CreditContext that writeCreditLog and the exception path later use.
			startCreditLog();
			// 获取当前单据生效的信控方案信息
			List<CreditScheme> effectiveCreditSchemeList = schemeService.getEffectiveCreditSchemeList();
			if (effectiveCreditSchemeList.size() > 0) {
				// 信控更新
				Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
				List<DynamicObject> billList = Arrays.asList(bills);
				
				StringBuilder logStrBuilder = new StringBuilder();
				logStrBuilder.append("newCreditUpdate loop scheme begin:");
				// Across all schemes this collects the journal ids of reversed groups, the archive
				// figures and the lock keys; it is only published when some journal group was
				// kept.
				UpdateCache updateCache = new UpdateCache();
				
				Map<Long, List<DynamicObject>> billsGrpBySchemeMap = CreditUpdateHelper.getBillsGrpBySchemeMap(effectiveCreditSchemeList, billList);
				
				for (CreditScheme scheme : effectiveCreditSchemeList) {
					try {
						if (billsGrpBySchemeMap != null && !billsGrpBySchemeMap.isEmpty()) {
							// Narrows to this scheme's bills. For example, with bills A and B
							// where scheme 1 covers only A, scheme 1 processes just A and A's id.
							billList = billsGrpBySchemeMap.get(scheme.getId());
							billIds = billList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
						}
						if (billList.isEmpty()) {
							continue;
						}
						
						// The strategy drives isReverse() and isCloseOp() below. It is cleared in
						// the finally block so that neither the next scheme nor an exception
						// leaves it set.
						ctx.initCurrentStrategy(scheme.getBillStrategy(ctx.getEntityKey()));
						boolean opIsReverse = ctx.isReverse();
				
						logStrBuilder.append("{schemeid:").append(scheme.getId())
							.append(",isreverse:").append(opIsReverse).append("}");
				
						CreditJournalCreateServiceImpl cjService =
								CreditJournalCreateServiceImpl.doCreate(scheme, ctx);
						List<JournalGroup> journalGroups = null;
						if (ctx.isReverse()) {
							// 反操作，通过业务单据的单据头id及分录id加载之前创建的信控流水
							journalGroups = cjService.loadJournals(billList, billIds,new HashSet<>(operateEntryIds));
						} else if (ctx.isCloseOp()) {
							// 关闭操作，同时加载原始流水和构建新流水
							journalGroups =
									cjService.loadJournalsAndBuildJournals(billList, billIds,new HashSet<>(operateEntryIds));
						} else {
							// 其他操作只需要构建新流水
							journalGroups = cjService.buildJournals(billList);
						}
						
						// With no journals there is nothing to lock or update, so the scheme is
						// skipped before any snapshot is created.
						if (journalGroups == null || journalGroups.size() <= 0) { 
							continue; 
						}
				
						// The snapshot service is chosen per scheme and by the reverse flag, so
						// snapshots for reverse operations are built by a matching implementation.
						ICreditSnapshotCreateService snapshotCreateService =
								CreditServiceFactory.doCreateCreditSnapshotCreateService(scheme, opIsReverse);
						// 创建快照
						List<CreditSnapshotsGroupInfo> snapshotGroupInfoList =
								snapshotCreateService.createSnapshotGroupInfoList(billList);
				
						ICreditArchiveService creditArchiveService = CreditServiceFactory.doCreateCreditArchiveService();
						// 获取档案集合
						ArchiveCollection archiveMap = creditArchiveService.queryArchives(scheme, journalGroups);
				
						// Validation results are kept even when the archive map turns out empty
						// and the scheme is skipped at the next check.
						List<CheckResult> validateResult =
								creditArchiveService.validateArchives(archiveMap, journalGroups, true);
						resultList.addAll(validateResult);
				
						if (null == archiveMap || archiveMap.isEmpty()) {
							continue;
						}
				
						// Locks are requested before the archives are changed; their results are
						// merged with the update results further down.
						List<CheckResult> checkResultList = creditSyncLockService.tryApplyUpdate(journalGroups);
				
						// In the reverse case the ids of the loaded journals are recorded in the
						// cache and the groups go to the delete list; every other case goes to the
						// save list.
						if (ctx.isReverse()) {
							for (JournalGroup journalGroup : journalGroups) {
								List<String> journalDetailIdList = new ArrayList<String>();
								journalGroup.getJournals()
										.forEach(journalDetail -> journalDetailIdList.add(String.valueOf(journalDetail.getJournalId())));
								updateCache.addJournalIdList(journalDetailIdList);
							}
							deleteableJournalGroups.addAll(journalGroups);
						} else {
							saveableJournalGroups.addAll(journalGroups);
						}
						
						// Archives are updated from the journal groups and then from the snapshot
						// groups, both against the same archive map and reverse flag.
						List<CheckResult> updateResults = creditArchiveService.updateArchives(journalGroups, archiveMap, opIsReverse);
						creditArchiveService.updateArchiveList(snapshotGroupInfoList, archiveMap, opIsReverse);
				
						List<CheckResult> eachResult =
								Stream.of(checkResultList, updateResults).flatMap(Collection::stream)
										.collect(Collectors.toList());
						resultList.addAll(eachResult);
						// Archives are gathered for the final write, while snapshots are saved
						// here, scheme by scheme.
						updateableArchives.addAll(archiveMap.values());
						snapshotCreateService.saveSnapshotInfoList(snapshotGroupInfoList);
					} finally {
						ctx.clearCurrentStrategy();
					}
				}
				logger.info(logStrBuilder.toString());

				// The duplicate check runs unless the parameter is exactly false; a null (unset)
				// value still runs it.
				Boolean isCheckDupJournal = (Boolean) SysParamHelper.getCCMSysParam("ischeckdupjournal");
				if (!Boolean.FALSE.equals(isCheckDupJournal)) {
					checkDuplicateJournal(saveableJournalGroups);
				}
				if (saveableJournalGroups.size() > 0 || deleteableJournalGroups.size() > 0) {
					
					// Groups with 2 and 3 journals plus one group with null journals give a count
					// of 5.
					int totalJournalCount = saveableJournalGroups.stream()
						.mapToInt((g) -> g.getJournals() != null
								? g.getJournals().size()
								: 0)
							.sum();
					logger.info("CreditUpdateServiceImpl journal count: {}", totalJournalCount);
					
					// Save wins whenever any save group exists. If one scheme produced save groups
					// and another produced delete groups, opJournal is "save" and only the save
					// groups are passed on.
					String opJournal = saveableJournalGroups.size() > 0 ? "save" : "delete";
					List<JournalGroup> journalList = saveableJournalGroups.size() > 0 ? saveableJournalGroups : deleteableJournalGroups;
					updateCache.setOpJournal(opJournal);
					// On the delete path nothing is written here. Each main archive's id, balance,
					// increasesum and reducesum go into the cache as plain strings; toPlainString
					// turns 1E+3 into "1000".
					if ("delete".equals(opJournal)) {
						List<SimpleArchiveInfo> infos = new ArrayList<>();
						updateableArchives.stream().forEach(archive -> {
							SimpleArchiveInfo simpleArchiveInfo = new SimpleArchiveInfo();
							DynamicObject mainArchive = archive.getMainArchive();
							simpleArchiveInfo.setId(mainArchive.getString("id"));
							simpleArchiveInfo.setBalance(mainArchive.getBigDecimal("balance").toPlainString());
							simpleArchiveInfo.setIncreaseSum(mainArchive.getBigDecimal("increasesum").toPlainString());
							simpleArchiveInfo.setReduceSum(mainArchive.getBigDecimal("reducesum").toPlainString());
							infos.add(simpleArchiveInfo);
						});
						updateCache.setArchiveInfos(infos);
					} else {
						CreditUpdateHelper.exeCreditUpdate(journalList, updateableArchives, opJournal);
					}
					// Lock keys are cached so that whatever reads the cache entry can find the
					// locks this request holds.
					updateCache.setSuccessfulLockKeys(creditSyncLockService.getSuccessfulLockKeys());
					
					IAppCache appCache = AppCache.get("ccm");
					appCache.put(CcmCacheUtil.getCacheKey(), updateCache);
				}
			} else {
				// With no effective scheme the log is written and an empty list is returned; the
				// finally block still closes the transaction.
				CreditLogCollectInfo.writeCreditLog();
				return Collections.emptyList();
			}
			writeCreditLog(resultList);
		} catch (Exception exp) {
			// Releases the locks tryApplyUpdate acquired, since the transaction is rolled back
			// below.
			creditSyncLockService.releaseApplyUpdate();
			logger.error("信控操作：{} 于update服务中存在异常：{}", opKey, exp);
			collectExpLog(exp);
			collectUpdateExpResult(resultList, exp.getMessage());
			tx.markRollback();
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
		logger.info("CreditUpdateServiceImpl end: {}", LocalDateTime.now());
		
		return convertResult(resultList);
	}
	
	/**
	 * 检查其他请求是否已为这些单据分录生成了当前操作的信用流水，存在则抛出异常
	 * @param saveAbleJournalGroups
	 */
	private void checkDuplicateJournal(List<JournalGroup> saveAbleJournalGroups) {
		if (saveAbleJournalGroups == null || saveAbleJournalGroups.isEmpty()) {
			return;
		}

		// Bill ids and entry ids are gathered into two separate sets, and the query matches each
		// set on its own. A stored row whose bill id comes from one journal and whose entry id
		// comes from another journal therefore also counts.
		Set<Long> createBillIds = new HashSet<Long>(16), createEntryIds = new HashSet<Long>(16);
		// 收集业务单据单据头id与分录id
		for (JournalGroup saveJouGrp : saveAbleJournalGroups) {
			List<JournalDetail> journals = saveJouGrp.getJournals();
			if (journals == null || journals.isEmpty()) {
				continue;
			}
			for (JournalDetail journal : journals) {
				createBillIds.add(journal.getCreateBillId());
				createEntryIds.add(journal.getCreateEntryId());
			}
		}
		// 查询其他请求是否已为这些单据分录生成了当前操作的流水
		QFilter traceFilter = new QFilter("traceid", "!=", RequestContext.get().getTraceId());
		QFilter opFilter = new QFilter("billop", "=", opKey);
		QFilter billIdFilter = new QFilter("createbillid", "in", createBillIds).and("createentryid", "in", createEntryIds);
		boolean exists = QueryServiceHelper.exists("ccm_journaldetail",
				new QFilter[] { traceFilter, opFilter, billIdFilter });
		if (exists) {
			throw new KDBizException(String.format(ResManager.loadKDString("该单据当前操作对应的信用流水已存在，请联系管理员处理信用流水。",
					"CreditService_4", "scmc-ccm-business", new Object[0])));
		}
	}

	/**
	 * Keeps only the snapshot groups whose bill number appears among the journal groups. It
	 * removes entries in place through the iterator, so no ConcurrentModificationException occurs.
	 */
	@SuppressWarnings("unused")
	private void removeSnapshotGroupInfo(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList, List<JournalGroup> journalGroups) {
		Set<String> billNoSet = journalGroups.stream().map(journalGroup -> journalGroup.getBillNo()).collect(Collectors.toSet());
		Iterator<CreditSnapshotsGroupInfo> iterator = snapshotGroupInfoList.iterator();
		while (iterator.hasNext()) {
			CreditSnapshotsGroupInfo snapshotGroupInfo = iterator.next();
			String billNo = snapshotGroupInfo.getBillNo();
			if (!billNoSet.contains(billNo)) {
				iterator.remove();
			}
		}
	}

	/**
	 * 记录日志
	 * @param resultList
	 */
	private void writeCreditLog(List<CheckResult> resultList) {
		if (resultList.size() > 0) {
			StringBuilder resultStr = new StringBuilder();
			for (int i = 0; i < resultList.size(); i++) {
				CheckResult result = resultList.get(i);
				boolean success = result.isSuccess();
				if (!success) {
					String formatMsg = String.format("success:%1$s,messagetype:%2$s,message:%3$s",
							success, result.getMessageType(), result.getMessage());
					if (resultStr.length() == 0) {
						resultStr.append(formatMsg);
					} else {
						resultStr.append("$$").append(formatMsg);
					}
				}
			}
			if (resultStr.length() > 0) {
				CreditLogCollectInfo.collectCreditLogInfo(resultStr.toString());
			}
		}
		CreditLogCollectInfo.writeCreditLog();
	}

	private void startCreditLog() {
		// Bill numbers are collected into a set, so a bill number that appears twice in the batch
		// is logged once.
		String name = bills[0].getDataEntityType().getName();
		Set<String> billNoList =
				Arrays.stream(bills).map(bill -> bill.getString("billno")).collect(Collectors.toSet());
		CreditLogCollectInfo logInfo = CreditLogCollectInfo.doCreate(name, opKey, billNoList);
		// 记录当前操作的信控日志信息
		CreditContext.get().setLogInfo(logInfo);
	}

	@Override
	public void close() throws Exception {
		if (creditSyncLockService != null) {
			creditSyncLockService.close();
			creditSyncLockService = null;
		}
		if (schemeService != null) {
			schemeService = null;
		}
	}

}
