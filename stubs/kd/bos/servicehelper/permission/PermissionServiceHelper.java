// Stand-in for the host platform (kd.bos): permission checks, answered from perm_grant records
// (user, org, app, entity, permitem: the permission item's id).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static Boolean checkPermission(Long userId, String appId, String entity, String permItemId) {
        return QueryServiceHelper.exists("perm_grant", grant(userId, appId, entity, permItemId).toArray());
    }

    /** 1 when the user holds the item on the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItemId) {
        QFilter filter = grant(userId, appId, entity, permItemId).and("org", "=", orgId);
        return QueryServiceHelper.exists("perm_grant", filter.toArray()) ? 1 : 0;
    }

    private static QFilter grant(Long userId, String appId, String entity, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("app", "=", appId).and("entity", "=", entity).and("permitem", "=", permItemId);
        return filter;
    }
}
