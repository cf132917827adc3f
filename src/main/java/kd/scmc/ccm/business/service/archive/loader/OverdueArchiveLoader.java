/*
 * Extends DefaultArchiveLoader: both load methods take the normal collection and pass it through
 * calculateOverdue. That method asks a RuleBasedOverdueCalculator for each dimension value's
 * overdue figure and sets each archive's balance and old balance from it. The archives are changed
 * in place and the same collection is returned.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.overdue.IOverdueCalculator;
import kd.scmc.ccm.business.service.archive.overdue.RuleBasedOverdueCalculator;

/**
 * 逾期档案加载器（逾期天数、逾期金额）：档案照常加载，余额取额度减去按逾期单据算出的逾期值
 */
public class OverdueArchiveLoader extends DefaultArchiveLoader {

	@Override
	public ArchiveCollection loadArchives(CreditScheme creditScheme) {
		return calculateOverdue(creditScheme, super.loadArchives(creditScheme));
	}

	@Override
	public ArchiveCollection loadArchives(CreditScheme creditScheme, List<DimensionValue> dimensionValues) {
		return calculateOverdue(creditScheme, super.loadArchives(creditScheme, dimensionValues));
	}

	private ArchiveCollection calculateOverdue(CreditScheme creditScheme, ArchiveCollection archives) {
		if (archives.isEmpty()) {
			return archives;
		}
		IOverdueCalculator calculator = new RuleBasedOverdueCalculator();
		Map<DimensionValue, BigDecimal> overdues;
		// the calculator takes one customer unified code a call
		if (creditScheme.getDimension().getRoles().stream().anyMatch(role -> "CUSUNICODE".equals(role.getRoleType()))) {
			overdues = new HashMap<>(archives.size());
			for (DimensionValue dimensionValue : archives.keySet()) {
				overdues.putAll(calculator.calculate(creditScheme, new HashSet<>(Collections.singleton(dimensionValue))));
			}
		} else {
			overdues = calculator.calculate(creditScheme, new HashSet<>(archives.keySet()));
		}
		for (Map.Entry<DimensionValue, CreditArchive> entry : archives.entrySet()) {
			BigDecimal overdue = overdues.get(entry.getKey());
			CreditArchive archive = entry.getValue();
			// A dimension value with no result counts as zero overdue; e.g. quota 30 with overdue
			// 12 gives balance 18, and with no result the balance is 30.
			archive.setBalance(archive.getQuota().subtract(overdue == null ? BigDecimal.ZERO : overdue));
			// Old balance is set to the same computed value, so both start equal.
			archive.setOldBalance(archive.getBalance());
		}
		return archives;
	}
}
