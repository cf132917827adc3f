/*
 * Looks up exchange rates in the bd_exrate table by rate table, source currency, target currency
 * and effective date.
 */
package kd.scmc.ccm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CurrencyHelper {

    /**
     * 汇率表中原币折目标币在该日已生效的最新汇率；同币为1，查不到为null
     */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId, Date date) {
        // The same currency returns 1 without a query; a null source id always goes to the query.
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId)
                .and("srccurrency", "=", srcCurrencyId)
                .and("tgtcurrency", "=", targetCurrencyId)
                .and("effectdate", "<=", date);
        // Sorting by effect date descending and taking one row gives the latest rate in effect on
        // or before the date; e.g. rates effective on day 1 and day 10, queried for day 5, give
        // day 1's rate.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
