/*
 * Carries the state of one credit archive for a credit scheme and dimension value: its quota type,
 * unit, quota, old and current balance, and the raw archive records behind it. getMainArchive and
 * hasMainArchive pick the raw record whose archivetype is normal. The increase and reduce methods
 * adjust quota and balance in place.
 */
package kd.scmc.ccm.business.service.archive;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

public class CreditArchive implements Serializable {

	private static final long serialVersionUID = -4741796229865341408L;

	private long id;

	/**
	 * Transient, as is rawArchives, so after Java deserialization both are null, because their
	 * field initializers do not run.
	 */
	private transient CreditScheme scheme;

	private DimensionValue dimensionValue;

	private String quotaType;

	private long unit;

	private BigDecimal quota = BigDecimal.ZERO;

	/**
	 * Only set through setOldBalance; the increase and reduce methods change balance alone, so
	 * this keeps whatever value it was given.
	 */
	private BigDecimal oldBalance = BigDecimal.ZERO;

	private BigDecimal balance = BigDecimal.ZERO;

	private transient List<DynamicObject> rawArchives = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public DimensionValue getDimensionValue() {
		return dimensionValue;
	}

	public void setDimensionValue(DimensionValue dimensionValue) {
		this.dimensionValue = dimensionValue;
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	public void setScheme(CreditScheme scheme) {
		this.scheme = scheme;
	}

	public List<DynamicObject> getRawArchives() {
		return rawArchives;
	}

	public void setRawArchives(List<DynamicObject> rawArchives) {
		this.rawArchives = rawArchives;
	}

	/**
	 * Returns the first record typed normal. With none, it throws KDBizException naming the first
	 * record's scheme, and an empty list fails at get(0) with IndexOutOfBoundsException instead.
	 */
	public DynamicObject getMainArchive() {
		for (DynamicObject rawArchive : rawArchives) {
			if (Objects.equals("normal", rawArchive.getString("archivetype"))) {
				return rawArchive;
			}
		}
		String messageTemplate = ResManager.loadKDString("信用管理的信控方案“%s”找不到主档案。",
				"CreditArchive_0", "scmc-ccm-business", new Object[0]);
		throw new KDBizException(String.format(messageTemplate, rawArchives.get(0).getLocaleString("scheme.name")));
	}

	/**
	 * Same test as getMainArchive without throwing, so it can guard that call.
	 */
	public boolean hasMainArchive() {
		for (DynamicObject rawArchive : rawArchives) {
			if (Objects.equals("normal", rawArchive.getString("archivetype"))) {
				return true;
			}
		}
		return false;
	}

	public String getQuotaType() {
		return quotaType;
	}

	public void setQuotaType(String quotaType) {
		this.quotaType = quotaType;
	}

	public long getUnit() {
		return unit;
	}

	public void setUnit(long unit) {
		this.unit = unit;
	}

	public BigDecimal getQuota() {
		return quota;
	}

	public void setQuota(BigDecimal quota) {
		this.quota = quota;
	}

	public BigDecimal getOldBalance() {
		return oldBalance;
	}

	public void setOldBalance(BigDecimal oldBalance) {
		this.oldBalance = oldBalance;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public void increaseQuota(BigDecimal increaseValue) {
		quota = quota.add(increaseValue);
	}

	public void increaseBalance(BigDecimal increaseValue) {
		balance = balance.add(increaseValue);
	}

	/**
	 * Subtracts with no floor: a balance of 100 less 130 gives -30, and a negative argument raises
	 * the balance.
	 */
	public void reduceBalance(BigDecimal reduceValue) {
		balance = balance.subtract(reduceValue);
	}

	/**
	 * Leaves out the scheme, dimension value and raw archives.
	 */
	@Override
	public String toString() {
		return "{" + "id=" + id + ", quotaType='" + quotaType + '\'' + ", unit=" + unit + ", quota=" + quota
				+ ", oldBalance=" + oldBalance + ", balance=" + balance + '}';
	}
}
