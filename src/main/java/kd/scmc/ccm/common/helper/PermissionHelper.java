/*
 * Looks up the organisations where the current request's user holds a given permission item on an
 * entity, within the ccm application.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionHelper {

    /**
     * 当前用户在信用管理应用中拥有某实体某权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String entityKey, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "ccm", entityKey, permItemId);
    }
}
