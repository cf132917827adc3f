/*
 * Any flag value other than Boolean TRUE, a string included, counts as off.
 */
package kd.scmc.ccm.common.helper;

/**
 * 信用管理应用参数的开关
 */
public class CcmAppParamHelper {

    /**
     * 是否启用新信控（信用流水按单据行记录）；参数未设置时为否
     */
    public static boolean useNewCreditCtl() {
        return Boolean.TRUE.equals(SysParamHelper.getCCMSysParam("usenewcreditctl"));
    }
}
