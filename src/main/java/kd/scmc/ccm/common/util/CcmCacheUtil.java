/*
 * Builds credit-update cache keys by joining a fixed prefix and a trace id with a colon.
 */
package kd.scmc.ccm.common.util;

import kd.bos.context.RequestContext;

public class CcmCacheUtil {
    private static final String CCM_CREDIT_UPDATE = "CCM:CREDIT:UPDATE";

    public static String getCacheKey() {
        // Takes the trace id of the current request, so every call in one request gets the same
        // key; trace id "abc" gives "CCM:CREDIT:UPDATE:abc".
        String traceId = RequestContext.get().getTraceId();
        return getCacheKey(traceId);
    }

    public static String getCacheKey(String traceId) {
        return CCM_CREDIT_UPDATE + ":" + traceId;
    }
}
