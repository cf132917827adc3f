/*
 * Recomputes each archive's effect state from its begin and end dates against the current day.
 * Only the archives whose state changed are saved, all in one batch.
 */
package kd.scmc.ccm.business.service.archive.effect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.common.util.DateUtil;

/**
 * 档案生效服务：按生效、失效日期（整天）设置档案的生效状态，并保存有变化的档案
 */
public class ArchiveEffectService {

	public static ArchiveEffectService doCreate() {
		return new ArchiveEffectService();
	}

	public void effect(DynamicObject[] archives) {
		if (archives == null || archives.length == 0) {
			return;
		}
		Date today = new Date();
		Date startOfDay = DateUtil.getStartOfDay(today);
		Date endOfDay = DateUtil.getEndOfDay(today);
		List<DynamicObject> changed = new ArrayList<>(archives.length);
		for (DynamicObject archive : archives) {
			Date beginDate = archive.getDate("begindate");
			Date endDate = archive.getDate("enddate");
			// The range is compared at day granularity, e.g. an end date of today at 08:00 still
			// counts because it is compared with the start of today; a missing begin or end date
			// always gives NOEFFECT.
			boolean inEffect = beginDate != null && endDate != null && beginDate.compareTo(endOfDay) <= 0
					&& endDate.compareTo(startOfDay) >= 0;
			String state = inEffect ? "ISEFFECT" : "NOEFFECT";
			// Unchanged archives are not saved, so an input that is already current makes no save
			// call.
			if (!state.equals(archive.getString("effectstate"))) {
				archive.set("effectstate", state);
				changed.add(archive);
			}
		}
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
	}
}
