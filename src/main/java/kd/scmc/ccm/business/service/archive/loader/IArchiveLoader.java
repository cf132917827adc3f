/*
 * Loads a scheme's archives into an ArchiveCollection, either all of them or only those for the
 * given dimension values, and is closed after use.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

/**
 * 档案加载器
 */
public interface IArchiveLoader extends AutoCloseable {

	ArchiveCollection loadArchives(CreditScheme creditScheme);

	ArchiveCollection loadArchives(CreditScheme creditScheme, List<DimensionValue> dimensionValues);
}
