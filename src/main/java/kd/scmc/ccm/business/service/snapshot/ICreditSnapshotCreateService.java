/*
 * Two steps: build snapshot groups from the operated bills, then record those groups once their
 * archive ids are known.
 */
package kd.scmc.ccm.business.service.snapshot;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;

/**
 * 信用档案快照服务
 */
public interface ICreditSnapshotCreateService {

	List<CreditSnapshotsGroupInfo> createSnapshotGroupInfoList(List<DynamicObject> bills);

	void saveSnapshotInfoList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList);
}
