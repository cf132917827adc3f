// Stand-in for the host platform: the licence check. This stand-in holds no licence, so it always refuses.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, Long userId) {
        // Here the arguments only fill the message; the platform checks them against its licences.
        String message = String.format(ResManager.loadKDString("用户 %1$s 没有应用 %2$s 中“%3$s”的许可。",
                "LicenseServiceHelper_0", "bos-license"), userId, appId, bizObj);
        Map<String, Object> params = new HashMap<>();
        params.put("message", message);
        FormShowParameter refusal = new FormShowParameter();
        refusal.setFormId("licence_refused");
        refusal.setCustomParams(params);
        return new LicenseCheckResult(false, refusal);
    }
}
