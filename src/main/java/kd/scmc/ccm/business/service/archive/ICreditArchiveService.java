/*
 * Archive operations for one scheme: query the archives that journal groups touch, validate them
 * against journals or snapshot groups, then apply the update, with an isReverse flag passed to the
 * update methods. It is AutoCloseable, so callers close it after use.
 */
package kd.scmc.ccm.business.service.archive;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;

/**
 * 信用档案服务
 */
public interface ICreditArchiveService extends AutoCloseable {

	ArchiveCollection queryArchives(CreditScheme scheme, List<JournalGroup> journalGroups);

	List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList);

	List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList,
			boolean isForUpdateBalanceService);

	List<CheckResult> updateArchives(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean isReverse);

	List<CheckResult> validateArchiveList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList,
			ArchiveCollection archives);

	void updateArchiveList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList, ArchiveCollection archives,
			boolean isReverse);
}
