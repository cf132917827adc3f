/*
 * Queries ccm_archive for normal archives of one scheme and dimension value whose begin date is
 * after the current moment and no later than a given end of day. One method returns the end of the
 * day before the first such begin date, and the other only tells whether any exists. Both build
 * the same filter, so they give matching answers only while the two filters stay alike.
 */
package kd.scmc.ccm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.common.util.DateUtils;

public class CcmArchiveNewHelper {

    /**
     * Comma-separated field list for loading full ccm_archive rows. SELECTOR_REL is a smaller
     * subset holding the balance and related fields.
     */
    public static final String SELECTOR = "billno,scheme,dimension,dimensionvalue,"
            + "unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,"
            + "effectstate,relatedid,version";

    public static final String SELECTOR_REL = "scheme,dimensionvalue,balance,increasesum,reducesum,"
            + "effectstate,relatedid";

    /**
     * 取得范围内最早生效的额度档案生效日期前一天的23:59:59，不存在时返回endOfDay
     * @param scheme 额度方案
     * @param dimensionValue 额度纬度
     * @param startOfDay 日期的00:00:00
     * @param endOfDay 日期的23:59:59
     * @return 日期的23:59:59
     */
    public static Date getArchiveBeforeEndOfDay(CreditScheme scheme,
                                                DimensionValue dimensionValue, Date startOfDay, Date endOfDay) {
        QFilter filter = new QFilter("scheme", QCP.equals, scheme.getId());
        filter.and(new QFilter("dimensionvalue", QCP.equals,
                dimensionValue.getValue()));
        filter.and(new QFilter("begindate", QCP.less_equals, endOfDay));
        // The lower bound is the current time, so archives whose begin date has already passed are
        // excluded.
        filter.and(new QFilter("begindate", QCP.large_than, new Date()));
        filter.and(new QFilter("archivetype", QCP.equals, "normal"));
        // Only the begindate field is read, sorted by begindate and limited to one row.
        DynamicObjectCollection query = QueryServiceHelper.query("ccm_archive", "begindate", new QFilter[] { filter },
                "begindate", 1);
        if (query.size() > 0) {
            Date begindate = query.get(0).getDate("begindate");
            //生效日期减1天
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(begindate);
            // Example: a begin date on the 10th becomes the 9th, and getEndOfDay turns it into the
            // 9th at 23:59:59.
            calendar.add(Calendar.DAY_OF_MONTH,-1);
            begindate = calendar.getTime();
            //返回失效日期23:59:59
            return DateUtils.getEndOfDay(begindate);
        }
        // With no matching archive, the caller's endOfDay is returned unchanged.
        return endOfDay;
    }
    /**
     * 所在日期范围内是否存在有生效日期的数据
     *
     * @param scheme 额度方案
     * @param dimensionValue 额度纬度
     * @param startOfDay 日期的00:00:00
     * @param endOfDay 日期的23:59:59
     * @return true/false
     */
    public static boolean existsArchiveByBeginDateRange(CreditScheme scheme, DimensionValue dimensionValue, Date startOfDay, Date endOfDay) {
        QFilter filter = new QFilter("scheme", QCP.equals, scheme.getId());
        filter.and(new QFilter("dimensionvalue", QCP.equals, dimensionValue.getValue()));
        filter.and(new QFilter("begindate", QCP.less_equals, endOfDay));
        filter.and(new QFilter("begindate", QCP.large_than, new Date())); //晚于当前时间
        filter.and(new QFilter("archivetype", QCP.equals, "normal"));
        return QueryServiceHelper.exists("ccm_archive", new QFilter[] { filter });
    }
}
