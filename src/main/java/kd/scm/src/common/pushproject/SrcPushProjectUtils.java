package kd.scm.src.common.pushproject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.OrgAndUserUtils;

/**
 * Helpers of pushing an apply or a demand into a new sourcing project.
 */
public class SrcPushProjectUtils {

    /**
     * The sourcing flow (pds_flowconfig, whole record) for the org of the pushed bill: the enabled
     * flows of that org (pds_flowconfig.org), else those kept for every org (no org), the default
     * one first, then by number. Without an org on the bill, the first business org the user may
     * use for src_project is taken. Without such a flow the push stops with a business error.
     */
    public static DynamicObject getSourceFlowObj(DynamicObject targetObj) {
        long orgId = targetObj.getLong("org.id");
        // A bill without an org falls back to the user's first permitted business org for
        // src_project.
        if (orgId == 0L) {
            orgId = OrgAndUserUtils.getHasPermBizOrgId("src_project", "02");
        }
        QFilter qfilter = new QFilter("enable", "=", "1");
        // The org's own flows and the all-org flows (org 0) are both candidates.
        qfilter.and(new QFilter("org", "=", orgId).or("org", "=", 0L));
        // With "org desc", the org's own flow sorts before the all-org one, because any real org
        // id is above 0. Within each, the default flow comes first, then the lowest number.
        DynamicObjectCollection flows = QueryServiceHelper.query("pds_flowconfig", "id", qfilter.toArray(),
                "org desc,isdefault desc,number");
        if (flows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("寻源组织未配置寻源流程。", "SrcPushProjectUtils_1",
                    "scm-src-common"));
        }
        // The query returned only the id, so the full record is loaded here.
        return BusinessDataServiceHelper.loadSingle(flows.get(0).getLong("id"), "pds_flowconfig");
    }

    /**
     * Ids of the source bills (of the context's entity) that the push linked to the current
     * target. The push keeps one link record per source bill and target (botp_billlink:
     * sbillentity, sbillid, tbillentity, tbillid).
     */
    public static Set<Long> getSrcBillIdsByBotpLink(ExtPluginContext context) {
        DynamicObject targetObj = context.getTargetObj();
        // Only links to this exact target bill count, and only those from the context's source
        // entity.
        QFilter qfilter = new QFilter("tbillentity", "=", targetObj.getDataEntityType().getName());
        qfilter.and("tbillid", "=", targetObj.getLong("id"));
        qfilter.and("sbillentity", "=", context.getEntityId());
        // The LinkedHashSet drops repeated links to the same source and keeps the query order.
        return QueryServiceHelper.query("botp_billlink", "sbillid", qfilter.toArray()).stream()
                .map(row -> row.getLong("sbillid")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The result message of the push, naming every project created so far: kept in the context's
     * parameters under "resultmessage" and, when the push runs in an operation, set as the
     * operation's message.
     */
    public static void setResultMessage(ExtPluginContext context) {
        // Every project in the object map is named, joined by commas, for example "P001,P002".
        // With no projects, the message is the label alone.
        String billNos = context.getObjMap().values().stream().map(project -> project.getString("billno"))
                .collect(Collectors.joining(","));
        String message = ResManager.loadKDString("已生成寻源项目，寻源项目编号：", "SrcPushProjectUtils_0", "scm-src-common") + billNos;
        context.getParamMap().put("resultmessage", message);
        // Outside an operation, the message lives only in the parameter map.
        if (null != context.getAfterDoOperationEventArgs()) {
            context.getAfterDoOperationEventArgs().getOperationResult().setMessage(message);
        }
    }
}
