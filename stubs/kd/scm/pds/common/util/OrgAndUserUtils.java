// Replacement of the sibling module kd.scm.pds.common: organisations the current user may work in.
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgAndUserUtils {

    private OrgAndUserUtils() {
    }

    /**
     * The first business org (in the order the grants were made) on which the current user holds a
     * permission for {@code entity}, read from the perm_grant records (user, org, app, entity,
     * permitem); 0 when there is none. The grants do not record an org view, so {@code viewType}
     * ("02", the purchasing view) does not narrow them.
     */
    public static long getHasPermBizOrgId(String entity, String viewType) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("entity", "=", entity);
        for (DynamicObject grant : QueryServiceHelper.query("perm_grant", "org", filter.toArray(), "id")) {
            long orgId = grant.getLong("org");
            if (orgId != 0L) {
                return orgId;
            }
        }
        return 0L;
    }
}
