/*
 * Reads one parameter of this application for the current request's organisation. It builds the
 * key from the fixed app id, the view type "03" and the request's org id, then reads it through
 * the parameter cache.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 信用管理应用在当前组织的参数
 */
public class SysParamHelper {
    private static final String CCM_APPID = "0N6JIY2ETSPF";

    /**
     * 参数值，未设置时为null
     */
    public static Object getCCMSysParam(String key) {
        AppParam appParam = new AppParam(CCM_APPID, "03", RequestContext.get().getOrgId(), 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
