/*
 * Loads credit archives for a scheme from ccm_archive, runs them through the shared
 * ArchiveEffectService and folds them into an ArchiveCollection keyed by dimension value. The
 * overload that takes dimension values can also ask ArchiveGenerator for new archives: this
 * happens when the scheme allows auto creation, is not "overdueamt" and has no loaded "normal"
 * archive for a requested value. The new archives are merged with the loaded ones.
 * dynamicToArchive adds up quota and balance of every row that shares a dimension value, so
 * several rows become one CreditArchive.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.create.ArchiveGenerator;
import kd.scmc.ccm.business.service.archive.effect.ArchiveEffectService;
import kd.scmc.ccm.common.util.DateUtil;
import kd.scmc.ccm.common.util.DateUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * 默认档案加载器
 */
public class DefaultArchiveLoader implements IArchiveLoader {
	// 档案生效服务
	private ArchiveEffectService archiveEffectService = ArchiveEffectService.doCreate();

	/**
	 * 加载信用档案
	 * 
	 * @param creditScheme
	 * @return
	 */
	@Override
	public ArchiveCollection loadArchives(CreditScheme creditScheme) {
		// Rows are kept when their range contains the current instant; this overload compares
		// exact times, not day bounds.
		QFilter filter = new QFilter("scheme", "=", creditScheme.getId());
		filter.and(new QFilter("begindate", "<=", new Date()));
		filter.and(new QFilter("enddate", ">=", new Date()));
		DynamicObject[] rawArchives = BusinessDataServiceHelper.load("ccm_archive",
				"billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version",
				new QFilter[] { filter });
		// 对档案进行生效检查
		archiveEffectService.effect(rawArchives);

		return this.transDynamnicToArchive(creditScheme, rawArchives);
	}

	/**
	 * 加载信用档案
	 * 
	 * @param creditScheme
	 * @param dimensionValues
	 * @return
	 */
	@Override
	public ArchiveCollection loadArchives(CreditScheme creditScheme, List<DimensionValue> dimensionValues) {
		// The set drops duplicate plain values before they go into the "in" filter.
		Set<Object> plainValues = new HashSet<Object>(dimensionValues.size());
		for (DimensionValue dimensionValue : dimensionValues) {
			plainValues.add(dimensionValue.getValue());
		}

		QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", plainValues);
		QFilter schemeFilter = new QFilter("scheme", "=", creditScheme.getId());
		Date today = new Date();
		// Day-bounded overlap test: a row counts if it starts before today ends and ends after
		// today starts, so an archive that starts or ends at any hour today is included.
		QFilter dateRangeFilter = new QFilter("begindate", "<=", DateUtil.getEndOfDay(today)).and("enddate", ">=",
				DateUtil.getStartOfDay(today));
		QFilter[] filters = null;

		// Perpetual schemes load all dates here so getAutoCreatedArchive sees every existing
		// archive and does not create a duplicate. Rows outside today are dropped afterwards.
		if ("PERPETUAL".equals(creditScheme.getValidity())) {
			filters = new QFilter[] { schemeFilter, dimensionValueFilter };
		} else {
			filters = new QFilter[] { schemeFilter, dimensionValueFilter, dateRangeFilter };
		}

		DynamicObject[] rawArchives = BusinessDataServiceHelper.load("ccm_archive",
				"billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version",
				filters);

		DynamicObject[] autoCreatedArchives = null;
		// Overdue-amount schemes never get auto-created archives, so only loaded rows are used.
		if (!"overdueamt".equals(creditScheme.getQuotaType().getQuotaType())) {
			autoCreatedArchives = this.getAutoCreatedArchive(creditScheme, dimensionValues, rawArchives);
		}
		if ("PERPETUAL".equals(creditScheme.getValidity())) {
			ArrayList<DynamicObject> copyRawArchives = new ArrayList<DynamicObject>(rawArchives.length);
			for (DynamicObject rawArchive : rawArchives) {
				Date beginDate = rawArchive.getDate("begindate");
				Date endDate = rawArchive.getDate("enddate");
				// Rows with a missing begin or end date are dropped. A row from 1 January 2020 to
				// 1 January 2120 is kept on any day in that range.
				if (beginDate != null && endDate != null && (DateUtils.getStartOfDay(beginDate)).compareTo(today) <= 0
						&& (DateUtils.getEndOfDay(endDate)).compareTo(today) >= 0) {
					copyRawArchives.add(rawArchive);
				}
			}
			rawArchives = copyRawArchives.toArray(new DynamicObject[0]);
		}
		// Auto-created archives are appended after the loaded rows and pass through the same
		// effect check.
		DynamicObject[] transArchives = autoCreatedArchives == null ? rawArchives
				: (DynamicObject[]) ArrayUtils.addAll(rawArchives, autoCreatedArchives);

		// 对档案进行生效检查
		archiveEffectService.effect(transArchives);

		return this.transDynamnicToArchive(creditScheme, transArchives);
	}

	/**
	 * 动态对象转档案集结构
	 * 
	 * @param creditScheme
	 * @param rawArchives
	 * @return
	 */
	public ArchiveCollection transDynamnicToArchive(CreditScheme creditScheme, DynamicObject[] rawArchives) {
		// Sized to the row count, but rows that share a dimension value merge, so the collection
		// can end up smaller.
		ArchiveCollection archiveCollection = new ArchiveCollection(creditScheme, rawArchives.length);
		for (DynamicObject rawArchive : rawArchives) {
			this.dynamicToArchive(creditScheme, archiveCollection, rawArchive);
		}
		return archiveCollection;
	}

	/**
	 * Lightweight query for any of the given schemes and values; it returns plain rows with no
	 * effect check and no merging into CreditArchive.
	 */
	public DynamicObjectCollection loadArchives(List<Long> schemeIds, List<String> dimensionValues) {
		QFilter schemeFilter = new QFilter("scheme", "in", schemeIds);
		QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", dimensionValues);
		QFilter[] filters = new QFilter[] { schemeFilter, dimensionValueFilter };

		return QueryServiceHelper.query("ccm_archive",
				"id,scheme,dimensionvalue,relatedid", filters);
	}

	/**
	 * 动态转档案
	 * 
	 * @param creditScheme
	 * @param archiveCollection
	 * @param rawArchive
	 */
	private void dynamicToArchive(CreditScheme creditScheme, ArchiveCollection archiveCollection,
			DynamicObject rawArchive) {
		// The first row for a dimension value creates the CreditArchive with that row's id; later
		// rows with the same value only add their amounts to it.
		DimensionValue dimensionValue = new DimensionValue(creditScheme.getDimension());
		dimensionValue.setValue(rawArchive.getString("dimensionvalue"));
		CreditArchive archive = archiveCollection.get(dimensionValue);
		if (archive == null) {
			archive = new CreditArchive();
			archive.setId(rawArchive.getLong("id"));
			archive.setScheme(creditScheme);
			Dimension dimension = creditScheme.getDimension();
			DimensionValue value = new DimensionValue(dimension);
			value.setValue(rawArchive.getString("dimensionvalue"));
			archive.setDimensionValue(value);
			archiveCollection.put(dimensionValue, archive);
		}
		// Unit and quota type are overwritten by each row, so the last row wins, while quota and
		// balance add up. Example: balances 100 and 50 give balance 150, and oldBalance ends at
		// 150 because it is reset after each row.
		String quotaType = rawArchive.getString("quotatype");
		archive.setUnit(rawArchive.getLong("unit"));
		archive.setQuotaType(quotaType);
		archive.increaseQuota(rawArchive.getBigDecimal("quota"));
		archive.increaseBalance(rawArchive.getBigDecimal("balance"));
		archive.setOldBalance(archive.getBalance());

		archive.getRawArchives().add(rawArchive);
	}

	/**
	 * 获取自动创建的档案
	 * 
	 * @param creditScheme
	 * @param dimensionValues
	 * @param rawArchives
	 * @return
	 */
	public DynamicObject[] getAutoCreatedArchive(CreditScheme creditScheme, List<DimensionValue> dimensionValues,
			DynamicObject[] rawArchives) {
		// 是否自动创建信用档案
		boolean autoCreateArchive = creditScheme.isAutocreatearchive();
		// When auto creation is off this returns null and the caller uses only loaded rows.
		if (autoCreateArchive) {
			Set<DimensionValue> plainValues = new HashSet<DimensionValue>(dimensionValues.size());
			for (DimensionValue dimensionValue : dimensionValues) {
				plainValues.add(dimensionValue);
			}
			// 筛选出没有匹配到普通档案的维度值
			List<DimensionValue> isCreateDimensionValues = new ArrayList<DimensionValue>(plainValues.size());
			// ArchiveGenerator filters these values again down to controlled ones, so it may
			// create fewer archives or return null.
			for (DimensionValue dimensionValue : plainValues) {
				// Only a loaded row with the same value, the same scheme id and archive type
				// "normal" counts as a match; rows of other types do not stop creation.
				if (!isMatchArchive(dimensionValue, creditScheme.getId(), rawArchives)) {
					isCreateDimensionValues.add(dimensionValue);
				}
			}
			// 生成信用档案
			return ArchiveGenerator.doCreate().autoGenerate(creditScheme, isCreateDimensionValues);
		}
		return null;
	}

	/**
	 * 是否匹配档案
	 * 
	 * @param dimensionValue
	 * @param schemeId
	 * @param archives
	 * @return
	 */
	private boolean isMatchArchive(DimensionValue dimensionValue, long schemeId, DynamicObject[] archives) {
		// The loop does not stop at the first match; the result is true if any row matches.
		boolean isMatch = false;
		for (DynamicObject archive : archives) {
			if (archive.getString("dimensionvalue").equals(dimensionValue.getValue())) {
				if (schemeId == archive.getDynamicObject("scheme").getLong("id")) {
					if ("normal".equals(archive.getString("archivetype"))) {
						isMatch = true;
					}
				}
			}
		}
		return isMatch;
	}

	@Override
	public void close() throws Exception {
	}
}
