/*
 * Per-instance memo in front of CurrencyHelper.getExChangeRate, keyed by the currencies, the rate
 * table and the day.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.DateUtil;

/**
 * 汇率加载（按原币、目标币、汇率表、日期缓存），取不到汇率时返回null
 */
public class CacheableExchangeRateLoader {
	private final Map<String, BigDecimal> rateCache = new HashMap<>(16);

	public BigDecimal getRate(long srcCurrencyId, long targetCurrencyId, long exchangeRateTableId, Date date) {
		Date day = DateUtil.getStartOfDay(date);
		// Times are cut to the start of day, so two dates on the same day share one entry; a null
		// rate is not cached and is looked up again on the next call.
		String key = srcCurrencyId + ":" + targetCurrencyId + ":" + exchangeRateTableId + ":" + day.getTime();
		BigDecimal rate = rateCache.get(key);
		if (rate == null) {
			rate = CurrencyHelper.getExChangeRate(srcCurrencyId, targetCurrencyId, exchangeRateTableId, date);
			if (rate != null) {
				rateCache.put(key, rate);
			}
		}
		return rate;
	}
}
