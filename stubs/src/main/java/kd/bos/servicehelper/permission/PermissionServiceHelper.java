// Stand-in for the host platform: answers permission questions from perm_userperm rows (user, app, entity, item, org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Whether the user holds the permission item on the entity of the app (in any organisation). */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_userperm", grants(userId, appId, entityNum, permItemId));
    }

    /** The organisations where the user holds the permission item; all of them if any row says so. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean allOrgs = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org,allorg", grants(userId, appId, entityNum, permItemId))) {
            allOrgs |= row.getBoolean("allorg");
            long org = row.getLong("org");
            if (org != 0L && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(allOrgs, orgs);
    }

    private static QFilter[] grants(long userId, String appId, String entityNum, String permItemId) {
        return new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId).toArray();
    }
}
