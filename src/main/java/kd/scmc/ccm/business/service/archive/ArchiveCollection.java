/*
 * A HashMap from dimension value to credit archive that also carries the scheme it belongs to.
 */
package kd.scmc.ccm.business.service.archive;

import java.util.HashMap;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 一个信控方案下按维度值归集的信用档案
 */
public class ArchiveCollection extends HashMap<DimensionValue, CreditArchive> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized copy keeps the map entries but loses the scheme.
	 */
	private final transient CreditScheme scheme;

	public ArchiveCollection(CreditScheme scheme, int initialCapacity) {
		super(initialCapacity);
		this.scheme = scheme;
	}

	public CreditScheme getScheme() {
		return scheme;
	}
}
