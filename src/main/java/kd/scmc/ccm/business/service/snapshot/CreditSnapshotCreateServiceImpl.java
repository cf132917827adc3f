/*
 * Builds one snapshot group per bill that lists the distinct dimension values of its entry rows,
 * or of the bill itself when the strategy has no entry key. All groups are later written as one
 * text entry to the credit log under the scheme's number. The bill type comes from the thread's
 * CreditContext, which must be set before createSnapshotGroupInfoList is called.
 */
package kd.scmc.ccm.business.service.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.formulavalue.DimensionValueGetter;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsInfo;
import kd.scmc.ccm.common.util.BillFieldUtils;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信用档案快照：每张单据记下其（分录）涉及的维度值，档案id由档案更新回填，随信控日志记录
 */
public class CreditSnapshotCreateServiceImpl implements ICreditSnapshotCreateService {
	private CreditScheme scheme;
	/**
	 * Only written into the saved text; it does not change how groups are built.
	 */
	private boolean isReverse;

	public CreditSnapshotCreateServiceImpl(CreditScheme scheme, boolean isReverse) {
		this.scheme = scheme;
		this.isReverse = isReverse;
	}

	@Override
	public List<CreditSnapshotsGroupInfo> createSnapshotGroupInfoList(List<DynamicObject> bills) {
		CreditContext context = CreditContext.get();
		DimensionValueGetter dimensionValueGetter = new DimensionValueGetter(scheme, context);
		String entryKey = scheme.getBillStrategy(context.getEntityKey()).getEntryKey();
		List<CreditSnapshotsGroupInfo> groupInfos = new ArrayList<>(bills.size());
		for (DynamicObject bill : bills) {
			// A bill with an empty entry collection yields a group with no snapshots.
			List<DynamicObject> sources = StringUtils.isBlank(entryKey) ? Collections.singletonList(bill)
					: bill.getDynamicObjectCollection(entryKey);
			// Insertion-ordered set, so rows that share a dimension value give one snapshot, in
			// first-seen order; e.g. three rows with values A, B, A give snapshots A then B.
			Set<DimensionValue> dimensionValues = new LinkedHashSet<>();
			for (DynamicObject source : sources) {
				dimensionValues.add((DimensionValue) dimensionValueGetter.get(source));
			}
			CreditSnapshotsGroupInfo groupInfo = new CreditSnapshotsGroupInfo(BillFieldUtils.getBillNO(bill),
					context.getEntityKey());
			for (DimensionValue dimensionValue : dimensionValues) {
				groupInfo.getCreditSnapshotsInfoList().add(new CreditSnapshotsInfo(dimensionValue));
			}
			groupInfos.add(groupInfo);
		}
		return groupInfos;
	}

	@Override
	public void saveSnapshotInfoList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList) {
		// Each group becomes text shaped like
		// {billno:X,isreverse:false,{dimensionvalue:V,archiveid:N}}, and groups are appended back
		// to back with no separator.
		StringBuilder snapshots = new StringBuilder();
		for (CreditSnapshotsGroupInfo groupInfo : snapshotGroupInfoList) {
			snapshots.append("{billno:").append(groupInfo.getBillNo()).append(",isreverse:").append(isReverse);
			for (CreditSnapshotsInfo info : groupInfo.getCreditSnapshotsInfoList()) {
				snapshots.append(",{dimensionvalue:").append(info.getDimensionvalue().getValue())
						.append(",archiveid:").append(info.getArchiveid()).append("}");
			}
			snapshots.append("}");
		}
		// The log key is "creditsnapshot$$" followed by the scheme number.
		CreditLogCollectInfo.collectCreditLogInfo("creditsnapshot".concat("$$").concat(scheme.getNumber()),
				snapshots.toString());
	}
}
