/*
 * Builds new credit archive records in ccm_archive for the dimension values a credit scheme
 * controls, fills in scheme, quota, validity dates and role fields, saves them and reads the saved
 * rows back. autoGenerate first narrows the input through DimensionValueControlledHelper, reserves
 * one database id per remaining value, then builds one archive per value. For "YEAR" schemes,
 * setRelatedId links each new archive to an existing archive with the same scheme and dimension
 * value before the save. The result holds only rows the save returned, reloaded with a fixed field
 * list, or null when no value is controlled.
 */
package kd.scmc.ccm.business.service.archive.create;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.helper.CcmArchiveNewHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.helper.DimensionValueControlledHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 信用档案自动生成器
 */
public class ArchiveGenerator
		implements java.lang.AutoCloseable {

	/**
	 * 创建生成器
	 */
	public static ArchiveGenerator doCreate() {
		return new ArchiveGenerator();
	}

	/**
	 * 自动生成信用档案
	 * 
	 * @param creditScheme
	 * @param dimensionValues
	 */
	public DynamicObject[] autoGenerate(CreditScheme creditScheme,
			List<DimensionValue> dimensionValues) {
		// validity picks the date rules below: "PERPETUAL" gives a long, immediately effective
		// range, any other value a yearly period, and "YEAR" also triggers relatedid linking.
		String validity = creditScheme.getValidity();

		List<DimensionValue> controlledDimensionValues = DimensionValueControlledHelper
				.getControlledDimensionValues(creditScheme, dimensionValues);
		List<String> dimensionValueList = new ArrayList<>(controlledDimensionValues.size());
		List<DynamicObject> archiveList = new ArrayList<DynamicObject>(controlledDimensionValues.size());
		// Ids are reserved in one batch sized to the controlled list; archiveIdIndex walks this
		// array in step with the loop, so each archive gets its own distinct id.
		long archiveIds[] = DB.genLongIds("ccm_archive", controlledDimensionValues.size());
		int archiveIdIndex = 0;
		// Truncating to the start of the day makes begin dates and the year-start comparison below
		// work on whole days.
		Date today = DateUtils.getStartOfDay(new Date());
		// Built once for the scheme's dimension and reused for every archive; it supplies the role
		// field keys and base-data type keys set at the end of the loop.
		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(
				creditScheme.getDimension().getId());
		for (DimensionValue dimensionValue : controlledDimensionValues) {
			// 1.创建档案
			DynamicObject archive = new DynamicObject(
					EntityMetadataCache.getDataEntityType("ccm_archive"));

			dimensionValueList.add(dimensionValue.getValue());
			archive.set("id", archiveIds[archiveIdIndex]);
			// relatedid starts as the archive's own id and stays that way unless setRelatedId
			// finds an earlier archive for the same value.
			archive.set("relatedid", archiveIds[archiveIdIndex]);
			// 2.设置信用方案
			archive.set("scheme", creditScheme.getId());
			// 3.设置维度值
			archive.set("dimensionvalue", dimensionValue.getValue());
			// 4.设置档案类型
			archive.set("archivetype", "normal");
			// 5.设置维度
			archive.set("dimension", creditScheme.getDimension().getId());
			// 6.设置额度类型
			String quotaType = creditScheme.getQuotaType().getQuotaType();
			archive.set("quotatype", quotaType);
			// Only "amount" sets the currency; "days" uses the default days. Any other quota type
			// leaves quota, balance and unit unset. Balance always starts equal to quota.
			if ("amount".equals(quotaType)) {
				// 7.设置币种
				archive.set("unit", creditScheme.getCurrency());
				// 8.设置额度
				archive.set("quota", creditScheme.getDefaultquota());
				// 9.设置余额
				archive.set("balance", creditScheme.getDefaultquota());
			}
			if ("days".equals(quotaType)) {
				// 8.设置额度
				archive.set("quota", creditScheme.getDefaultdays());
				// 9.设置余额
				archive.set("balance", creditScheme.getDefaultdays());
			}

			// Perpetual archives are effective at once and run from today to the end of the day
			// 100 years later.
			if ("PERPETUAL".equals(validity)) {
				// 10.设置生效日期
				archive.set("begindate", today);
				// 11.设置结束日期
				archive.set("enddate", DateUtils.getEndOfDay(DateUtils.getYearsLaterDate(today, 100)));
				// 12.设置生效状态
				archive.set("effectstate", "ISEFFECT");
			} else {
				// 12.设置生效状态
				archive.set("effectstate", "NOEFFECT");
				// 取今年的年度起始日，若晚于今天则取上一年的年度起始日
				Date yearBeginDate = creditScheme.getYearbegindate();
				// Example: year start 1 April and today 15 February 2024 gives 1 April 2024, which
				// is after today, so the calendar step moves it back to 1 April 2023.
				Date beginDate = DateUtils.getSpecialDate(DateUtils.getDateYear(today),
						DateUtils.getDateMonth(yearBeginDate), DateUtils.getDateDay(yearBeginDate));
				if ((DateUtils.getStartOfDay(beginDate)).compareTo(today) > 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(beginDate);
					calendar.set(Calendar.YEAR, (calendar.get(Calendar.YEAR) - 1));
					beginDate = calendar.getTime();
				}
				// 11.设置结束日期
				Date startOfDay = DateUtils.getStartOfDay(beginDate);
				Date endOfDay = DateUtils.getEndOfDay(DateUtils.getYearsLaterDate(beginDate, 1));
				// If another archive already begins inside this period, the end date is taken from
				// CcmArchiveNewHelper instead of the full one-year end.
				if (CcmArchiveNewHelper.existsArchiveByBeginDateRange(creditScheme, dimensionValue, startOfDay,
						endOfDay)) {
					endOfDay = CcmArchiveNewHelper.getArchiveBeforeEndOfDay(creditScheme, dimensionValue, startOfDay,
							endOfDay);
				}
				// The archive begins today, not at the period start; the period start only bounds
				// the end date and the overlap check.
				archive.set("begindate", today);
				archive.set("enddate", endOfDay);
			}

			// Must advance exactly once per value so the next archive takes the next reserved id.
			archiveIdIndex++;
			List<Role> roles = dimensionValue.getDimension().getRoles();
			List<String> roleFieldKeys = dimensionEntryFieldMapper.getRoleFieldKeys();
			// Role fields and the dimension's roles are paired by position, so both lists must
			// share order and roles must be at least as long as the field key list.
			for (int index = 0; index < roleFieldKeys.size(); index++) {
				archive.set(roleFieldKeys.get(index), dimensionValue.getValue(roles.get(index)));
			}
			List<String> fieldTypeKeys = dimensionEntryFieldMapper.getFieldTypeKeys();
			// Each base-data type field gets the same mapper value on every archive.
			for (String fieldTypeKey : fieldTypeKeys) {
				archive.set(fieldTypeKey, dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey));
			}
			archiveList.add(archive);
		}
		if (ObjectUtils.isEmpty(archiveList)) {
			return null;
		} else {
			// Only yearly schemes are linked; every other validity keeps relatedid equal to the
			// archive's own id.
			if ("YEAR".equals(validity)) {
				setRelatedId(archiveList, creditScheme.getId(), dimensionValueList);
			}
			// 13.保存档案
			DynamicObject[] archives = SaveServiceHelper.save(archiveList.toArray(new DynamicObject[0]));
			List<Long> successArchiveIds = new ArrayList<>(archives.length);
			for (DynamicObject savedArchive : archives) {
				successArchiveIds.add(Long.valueOf(savedArchive.getLong("id")));
			}
			// 14.重新加载保存成功的档案
			return BusinessDataServiceHelper.load("ccm_archive",
					"billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version",
					new QFilter[] { new QFilter("id", "in", successArchiveIds) });
		}
	}

	/**
	 * One query loads the existing archives for the scheme and the new values. Each new archive
	 * takes the relatedid of the first row with the same dimension value, or keeps its own id when
	 * none matches.
	 */
	private void setRelatedId(List<DynamicObject> archiveList, long schemeId, List<String> dimensionValueList) {
		DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive",
				"scheme,dimensionvalue,balance,increasesum,reducesum,effectstate,relatedid", new QFilter[] {
						new QFilter("scheme", "=", schemeId),
						new QFilter("dimensionvalue", "in", dimensionValueList) });
		for (DynamicObject dest : archiveList) {
			DynamicObject archive = matchArchive(archives, dest);
			if (archive == null) {
				dest.set("relatedid", dest.getLong("id"));
			} else {
				dest.set("relatedid", archive.getLong("relatedid"));
			}
		}
	}

	/**
	 * Linear scan on the dimensionvalue string; the first match wins and null means no match.
	 */
	private DynamicObject matchArchive(DynamicObject[] archives, DynamicObject dest) {
		for (DynamicObject archive : archives) {
			if (archive.getString("dimensionvalue").equals(dest.getString("dimensionvalue"))) {
				return archive;
			}
		}
		return null;
	}

	@Override
	public void close() throws Exception {
	}
}
