/*
 * Loads the credit archives matching the dimension values of a scheme's journals, screens journal
 * groups and snapshot groups against those archives, and applies journal amounts to the main
 * archives in memory. queryArchives deduplicates the dimension values and hands them to a loader
 * picked by the scheme's quota type. validateArchives then prunes the caller's journal group list
 * in place and returns an error result for each group it drops. updateArchives walks whatever
 * groups remain and moves balance and the reduce or increase sums. validateArchiveList and
 * updateArchiveList apply the same no-archive screening to snapshot groups, but the update only
 * stamps archive ids.
 */
package kd.scmc.ccm.business.service.archive;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.DimensionValueControlledHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsInfo;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.service.recal.CreditReCalMutexManager;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.helper.SysParamHelper;

public class CreditArchiveServiceImpl
		implements ICreditArchiveService {

	private static final Log logger = LogFactory.getLog(CreditArchiveServiceImpl.class);

	/**
	 * Built from the platform's date-time format string and used only to timestamp the start and
	 * end log lines of the in-memory update.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());

	@Override
	public ArchiveCollection queryArchives(CreditScheme scheme, List<JournalGroup> journalGroups) {
		// Deduplication runs before the audit scope opens, so only the loader call is inside the
		// audited block.
		List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
		try (Auditable audit = Audit.audit("ccm.loadarchives", new Object[0]))
		{
			String quotaType = scheme.getQuotaType().getQuotaType();
			IArchiveLoader archiveLoader = CreditServiceFactory.doCreateArchiveLoader(quotaType);
			ArchiveCollection archiveMap = archiveLoader.loadArchives(scheme, dimensionValues);
			// A null collection is returned as is; validateArchives treats null archives as
			// nothing to check and returns an empty result list.
			if(archiveMap == null){
				logger.info("credit update is notexist archive process is exist");
			}
			else {
				logger.info("credit archive num is:"+archiveMap.size());
				// Logs the archive state before any update under the key "archive_before$$" plus
				// the scheme number; updateBalance logs the matching "archive_after" entry.
				CreditLogCollectInfo.collectCreditLogInfo("archive_before".concat("$$").concat(scheme.getNumber()),archiveMap.toString());
			}
			return archiveMap;
		}
	}

	@Override
	public List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList) {
		// Passing false means a controlled no-archive result from wrapControlResult leaves its
		// message type unset.
		return validateArchives(archives, journalGroupList, false);
	}

	@Override
	public List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList, boolean isForUpdateBalanceService) {
		// Collects dimension values that have no loaded archive; it may hold duplicates and is
		// searched linearly in the second pass.
		LinkedList<DimensionValue> dimensionValues = new LinkedList<>();
		List<CheckResult> results = new LinkedList<>();
		if (journalGroupList == null || archives == null || archives.getScheme() == null) {
			return results;
		}

		CreditReCalMutexManager reCalMutexManager = new CreditReCalMutexManager();
		// Ids of archives that are being recalculated or initialised; a journal whose archive is
		// in this set rejects its whole group.
		Set<Long> mutexArchiveIds = reCalMutexManager.getMutexArchiveIds();
		// 获取系统参数-是否控制客户统一代码
		Boolean isCtlCusUnicode = (Boolean) SysParamHelper.getCCMSysParam("isctrcusunicode");

		for (JournalGroup journalGroup : journalGroupList) {
			for (JournalDetail journal : journalGroup.getJournals()) {
				DimensionValue dimensionValue = journal.getDimensionValue();
				CreditArchive archive = archives.get(dimensionValue);
				// 是否控制统一代码未开启，维度中含客户统一代码角色 则为true
				if (Boolean.FALSE.equals(isCtlCusUnicode)) {
					boolean hasCusUnicodeRole = false;
					if (null != dimensionValue) {
						List<Role> roles = dimensionValue.getDimension().getRoles();
						String roleType;
						for (Role role : roles) {
							roleType = role.getRoleType();
							if ("CUSUNICODE".equals(roleType)) {
								hasCusUnicodeRole = true;
								break;
							}
						}
					}
					if (archive == null && !hasCusUnicodeRole) {
						dimensionValues.add(dimensionValue);
					}
				} else {
					if (archive == null) {
						dimensionValues.add(dimensionValue);
					}
				}
			}
		}

		// 取受控的维度值
		CreditScheme scheme = archives.getScheme();
		// The helper narrows the missing-archive values to those the scheme controls; the HashSet
		// gives fast lookups and relies on DimensionValue equality.
		List<DimensionValue> controlledDimensionValuesList = DimensionValueControlledHelper.getControlledDimensionValues(scheme,
				dimensionValues);
		Set<DimensionValue> controlledDimensionValues = new HashSet<>(controlledDimensionValuesList);

		// The second pass mutates journalGroupList through its iterators, so callers see the
		// pruned list afterwards.
		for (Iterator<JournalGroup> iterator = journalGroupList.iterator(); iterator.hasNext();) {
			JournalGroup journalGroup = iterator.next();
			String entityKey = journalGroup.getMainEntityKey();
			for (Iterator<JournalDetail> journalsIterator = journalGroup.getJournals().iterator(); journalsIterator.hasNext();) {
				JournalDetail journal = journalsIterator.next();
				// 不处理不属于当前单据的明细记录
				if (journalGroup.getMainBillId() != journal.getBillId().longValue()) {
					continue;
				}
				DimensionValue dimensionValue = journal.getDimensionValue();
				CreditArchive archive = archives.get(dimensionValue);
				// 有档案但未取到主档案
				if (archive != null && !archive.hasMainArchive()) {
					String message = String.format(ResManager.loadKDString("信用管理的信控方案“%s”找不到主档案。",
							"CreditArchive_0", "scmc-ccm-business", new Object[0]), scheme.getName());
					CheckResult result = new CheckResult(false, "error", message);
					result.setBillno(journal.getBillNO());
					results.add(result);
					iterator.remove();
					break;
				}
				if (archive != null && mutexArchiveIds.contains(archive.getId())) {
					String message = ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。",
							"CCM-W-132437", "scmc-ccm", new Object[0]);
					CheckResult result = new CheckResult(false, "error", message);
					result.setBillno(journal.getBillNO());
					results.add(result);
					iterator.remove();
					break;
				}

				// A controlled value with no archive rejects the group; the message type is
				// "error" only on the update-balance path.
				if (controlledDimensionValues.contains(dimensionValue)) {
					CheckResult result = new CheckResult(scheme, entityKey);
					wrapControlResult(scheme, result, journal, isForUpdateBalanceService);
					results.add(result);
					iterator.remove();
					break;
				}

				// An uncontrolled value with no archive just drops that journal, so updateBalance
				// never meets it.
				if (dimensionValues.contains(journal.getDimensionValue())) {
					journalsIterator.remove();
				}

			}
			// 日志单据循环结束时，若日志行全移除，则移除此单据
			if (journalGroup.getJournals().size() == 0) {
				iterator.remove();
			}

		}
		return results;
	}

	@Override
	public List<CheckResult> updateArchives(List<JournalGroup> journalGroups, ArchiveCollection archives,boolean isReverse) {
		logger.info("CCM-信控本次操作更新档案内存计算开始：:{}", formatter.format(LocalDateTime.now()));
		// Produces one result per group, in list order; every result from updateBalance is a
		// success.
		List<CheckResult> collectResult = journalGroups.stream().map(journalGroup -> updateBalance(journalGroup, archives, isReverse))
				.collect(Collectors.toList());
		logger.info("CCM-信控本次操作更新档案内存计算结束：:{}", formatter.format(LocalDateTime.now()));
		return collectResult;
	}

	@Override
	public List<CheckResult> validateArchiveList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList, ArchiveCollection archives) {
		List<DimensionValue> dimensionValues = new LinkedList<>();
		List<CheckResult> validateResult = new LinkedList<>();
		if (snapshotGroupInfoList == null || archives == null || archives.getScheme() == null) {
			return validateResult;
		}

		// 先收集无档案的维度值
		for (CreditSnapshotsGroupInfo snapshotGroupInfo : snapshotGroupInfoList) {
			for (CreditSnapshotsInfo snapshotInfo : snapshotGroupInfo.getCreditSnapshotsInfoList()) {
				// 维度中客户统一代码角色取值为空 则为true
				boolean isCusUnicodeNull = false;
				DimensionValue dimensionValue = snapshotInfo.getDimensionvalue();
				CreditArchive archive = archives.get(dimensionValue);

				if (null != dimensionValue) {
					List<Role> roles = dimensionValue.getDimension().getRoles();
					String roleType;
					for (Role role : roles) {
						roleType = role.getRoleType();
						if ("CUSUNICODE".equals(roleType)
								&& null == dimensionValue.getValue(role)) {
							isCusUnicodeNull = true;
							break;
						}
					}
				}

				if (archive == null && !isCusUnicodeNull) {
					dimensionValues.add(dimensionValue);
				}
			}
		}

		// 取受控的维度值
		CreditScheme scheme = archives.getScheme();
		List<DimensionValue> controlledDimensionValuesList = DimensionValueControlledHelper.getControlledDimensionValues(scheme,
				dimensionValues);

		Set<DimensionValue> controlledDimensionValues = new HashSet<>(controlledDimensionValuesList);

		// Snapshot groups are checked only for controlled missing archives; there is no
		// main-archive or mutex check, and the error type is always set.
		for (Iterator<CreditSnapshotsGroupInfo> iterator = snapshotGroupInfoList.iterator(); iterator.hasNext();) {
			CreditSnapshotsGroupInfo snapshotsGroupInfo = iterator.next();
			for (CreditSnapshotsInfo snapshotInfo : snapshotsGroupInfo.getCreditSnapshotsInfoList()) {
				if (controlledDimensionValues.contains(snapshotInfo.getDimensionvalue())) {
					String entityKey = snapshotsGroupInfo.getMainEntityKey();
					CheckResult result = new CheckResult(scheme, entityKey);
					result.setBillno(snapshotsGroupInfo.getBillNo());
					result.setSuccess(false);
					String schemeName = scheme.getName();
					String message = ResManager.loadKDString("信控方案“%s”无可用的信用档案。",
							"CreditArchiveServiceImpl_0", "scmc-ccm", new Object[0]);
					result.setMessage(String.format(message, schemeName));
					result.setMessageType("error");
					validateResult.add(result);
					iterator.remove();
					break;
				}
			}
		}
		return validateResult;
	}

	@Override
	public void updateArchiveList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList, ArchiveCollection archives,
				boolean isReverse) {
		for (CreditSnapshotsGroupInfo snapshotGroupInfo : snapshotGroupInfoList) {
			for (CreditSnapshotsInfo snapshotInfo : snapshotGroupInfo.getCreditSnapshotsInfoList()) {
				// Null snapshot entries and entries without an archive keep their current archive
				// id.
				if (snapshotInfo == null) {
					continue;
				}
				CreditArchive archive = archives.get(snapshotInfo.getDimensionvalue());
				if (archive == null) {
					continue;
				}
				DynamicObject mainArchive = archive.getMainArchive();
				snapshotInfo.setArchiveid(mainArchive.getLong("id"));
			}
		}
	}

	/**
	 * For example, a REDUCE journal of 300 against balance 1000 and reducesum 200 leaves balance
	 * 700 and reducesum 500; with isReverse it leaves balance 1300 and reducesum -100. Any other
	 * direction moves increasesum the same way. The CreditArchive's own balance and the main
	 * archive fields are changed together.
	 */
	public CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse) {
		logger.info("CCM-信控单据：{}档案更新内存计算开始：:{}", journalGroup.getBillNo(), formatter.format(LocalDateTime.now()));
		CreditScheme scheme = archives.getScheme();
		for (JournalDetail journal : journalGroup.getJournals()) {
			if (journal == null) {
				continue;
			}
			CreditArchive archive = archives.get(journal.getDimensionValue());
			DynamicObject mainArchive;
			BigDecimal balance;
			BigDecimal reduceSum;
			BigDecimal increaseSum;
			// Journals without an archive are skipped and keep their archive id unset.
			if (archive == null) {
				continue;
			}
			mainArchive = archive.getMainArchive();
			journal.setArchiveId(mainArchive.getLong("id"));
			// Values are read fresh for each journal, so several journals on the same archive add
			// up in sequence.
			balance = mainArchive.getBigDecimal("balance");
			reduceSum = mainArchive.getBigDecimal("reducesum");
			increaseSum = mainArchive.getBigDecimal("increasesum");
			if (Direction.REDUCE.name().equals(journal.getDirection())) {
				if (isReverse) {
					archive.increaseBalance(journal.getAmount());
					mainArchive.set("balance", balance.add(journal.getAmount()));
					mainArchive.set("reducesum", reduceSum.subtract(journal.getAmount()));
				} else {
					archive.reduceBalance(journal.getAmount());
					mainArchive.set("balance", balance.subtract(journal.getAmount()));
					mainArchive.set("reducesum", reduceSum.add(journal.getAmount()));
				}
			} else {
				if (isReverse) {
					archive.reduceBalance(journal.getAmount());
					mainArchive.set("balance", balance.subtract(journal.getAmount()));
					mainArchive.set("increasesum", increaseSum.subtract(journal.getAmount()));
				} else {
					archive.increaseBalance(journal.getAmount());
					mainArchive.set("balance", balance.add(journal.getAmount()));
					mainArchive.set("increasesum", increaseSum.add(journal.getAmount()));
				}
			}
		}
		// Logs the whole collection after each group, so a multi-group update writes one
		// "archive_after" entry per group.
		CreditLogCollectInfo.collectCreditLogInfo("archive_after".concat("$$").concat(scheme.getNumber()),
					archives.toString());
		CheckResult checkResult = new CheckResult();
		checkResult.setSuccess(true);
		checkResult.setBillno(journalGroup.getBillNo());
		logger.info("CCM-信控单据：{}档案更新内存计算结束：:{}", journalGroup.getBillNo(), formatter.format(LocalDateTime.now()));
		return checkResult;
	}

	/**
	 * Fills in a result that was built from the scheme and entity key: bill number, failure flag
	 * and the formatted scheme message.
	 */
	private CheckResult wrapControlResult(CreditScheme scheme, CheckResult result, JournalDetail journal, boolean isForUpdateBalanceService) {
		result.setBillno(journal.getBillNO());
		result.setSuccess(false);
		String schemeName = scheme.getName();
		String message = ResManager.loadKDString("信控方案“%s”无可用的信用档案。",
				"CreditArchiveServiceImpl_0", "scmc-ccm", new Object[0]);
		result.setMessage(String.format(message, schemeName));
		if (isForUpdateBalanceService) {
			result.setMessageType("error");
		}
		return result;
	}

	/**
	 * Deduplicates by the string from getValue(), keeping the first DimensionValue seen and the
	 * order of first appearance; a null list gives an empty list.
	 */
	protected List<DimensionValue> getDimensionValues(List<JournalGroup> journalGroupList) {
		List<DimensionValue> dimensionValues = new LinkedList<>();
		Set<String> dimensionValueStrs = new HashSet<>();
		if (journalGroupList == null) {
			return dimensionValues;
		}
		for (JournalGroup journalGroup : journalGroupList) {
			for (JournalDetail journal : journalGroup.getJournals()) {
				DimensionValue dimensionValue = journal.getDimensionValue();
				if (!dimensionValueStrs.contains(dimensionValue.getValue())) {
					dimensionValues.add(dimensionValue);
					dimensionValueStrs.add(dimensionValue.getValue());
				}
			}
		}
		return dimensionValues;
	}

	/**
	 * The constructor is private, so this factory method is the only way to get an instance.
	 */
	public static CreditArchiveServiceImpl doCreate()
	{
		return new CreditArchiveServiceImpl();
	}

	private CreditArchiveServiceImpl()
	{
	}

	/**
	 * There is nothing to release, so closing does nothing.
	 */
	@Override
	public void close()
			throws Exception
	{
	}

}
