/*
 * Keeps, for each scope, a map from scheme id plus dimension value to a bill number. The same
 * scope must be current when caching and when reading, or the read returns null.
 */
package kd.scmc.ccm.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 记下逾期天数计算中最早逾期的单据编号，供本次信用检查的提示使用。
 * 按当前信用上下文（无上下文时按当前线程）分开保存，上下文不再使用后随之释放。
 */
public class OverDueDayHelper {
    /**
     * The WeakHashMap drops a scope's entries once its context or thread is no longer reachable;
     * the synchronized wrapper covers the outer map.
     */
    private static final Map<Object, Map<String, String>> BILLNOS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void cacheOverdueDayDetailBillno(CreditScheme scheme, DimensionValue dimensionValue, String billno) {
        BILLNOS.computeIfAbsent(scope(), k -> new HashMap<>(16)).put(key(scheme, dimensionValue), billno);
    }

    public static String getOverdueDayDetailBillno(CreditScheme scheme, DimensionValue dimensionValue) {
        Map<String, String> billnos = BILLNOS.get(scope());
        return billnos == null ? null : billnos.get(key(scheme, dimensionValue));
    }

    private static Object scope() {
        CreditContext context = CreditContext.get();
        return context == null ? Thread.currentThread() : context;
    }

    /**
     * For example, scheme 12 with dimension value "100-200" gives the key "12:100-200"; caching
     * again under the same key overwrites the bill number.
     */
    private static String key(CreditScheme scheme, DimensionValue dimensionValue) {
        return scheme.getId() + ":" + dimensionValue.getValue();
    }
}
