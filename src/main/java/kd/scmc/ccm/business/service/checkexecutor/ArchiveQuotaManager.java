/*
 * The snapshot is taken in the constructor, so it must be built before any balance changes it is
 * meant to undo. Rollback can be called more than once and restores the same values each time.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * Remembers the archive balances, and the context's calculated balances, as they were when built;
 * rollback puts both back.
 */
public class ArchiveQuotaManager {
	/**
	 * Keyed by the archive object itself, so each restore goes to the same instance that was in
	 * the collection.
	 */
	private final Map<CreditArchive, BigDecimal> balances = new HashMap<>();
	private Map<DimensionValue, BigDecimal> calculatedBalanceMap;
	private Map<DimensionValue, BigDecimal> calculatedBalances;

	public ArchiveQuotaManager(ArchiveCollection archives) {
		for (CreditArchive archive : archives.values()) {
			balances.put(archive, archive.getBalance());
		}
		CreditContext context = CreditContext.get();
		// With no context or no calculated-balance map, rollback restores archive balances only.
		if (context != null && context.getCalculatedBalanceMap() != null) {
			calculatedBalanceMap = context.getCalculatedBalanceMap();
			calculatedBalances = new HashMap<>(calculatedBalanceMap);
		}
	}

	public void rollback() {
		for (Map.Entry<CreditArchive, BigDecimal> entry : balances.entrySet()) {
			entry.getKey().setBalance(entry.getValue());
		}
		if (calculatedBalanceMap != null) {
			// The context's own map is cleared and refilled rather than replaced, so anyone
			// holding that map sees the restored entries, and entries added after construction are
			// dropped.
			calculatedBalanceMap.clear();
			calculatedBalanceMap.putAll(calculatedBalances);
		}
	}
}
