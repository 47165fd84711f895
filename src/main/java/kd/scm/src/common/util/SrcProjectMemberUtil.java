package kd.scm.src.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Project members: the users listed in a project's member entry (src_project.memberentity.member).
 * Node bills share their project's id, so a member of the project sees the project's node bills.
 */
public class SrcProjectMemberUtil {

    /** Ids of the bills of this entity whose project has the current user as a member. */
    public static List<Long> getProjMemberIDListByBizObj(String entityKey) {
        QFilter memberFilter = new QFilter("memberentity.member", "=", RequestContext.get().getCurrUserId());
        List<Long> projectIds = QueryServiceHelper.query("src_project", "id", memberFilter.toArray()).stream()
                .map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
        // For src_project the project ids are the answer. With no projects, no node bill can match
        // either.
        if ("src_project".equals(entityKey) || projectIds.isEmpty()) {
            return projectIds;
        }
        // Node bills share their project's id, so the project ids filter the node entity directly.
        return QueryServiceHelper.query(entityKey, "id", new QFilter("id", "in", projectIds).toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Whether the current user may work on the bill: always when the bidder-authority parameter
     * ("isbidderauth") is off; otherwise when the user created the bill or is a member of its
     * project.
     */
    public static boolean hasBillPermission(String entityKey, Object pk) {
        Object isBidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
        // Only an explicit false turns the check off. A missing parameter (null) is treated as on.
        if (Boolean.FALSE.equals(isBidderAuth)) {
            return true;
        }
        long billId = PdsCommonUtils.object2Long(pk);
        DynamicObject billObj = QueryServiceHelper.queryOne(entityKey, "creator.id",
                new QFilter("id", "=", billId).toArray());
        // The creator may work on the bill even when not listed as a project member.
        if (null != billObj && billObj.getLong("creator.id") == RequestContext.get().getCurrUserId()) {
            return true;
        }
        // This loads every bill the user can reach, then tests this one.
        return getProjMemberIDListByBizObj(entityKey).contains(billId);
    }
}
