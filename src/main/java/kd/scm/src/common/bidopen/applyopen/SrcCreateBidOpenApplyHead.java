/*
 * Fills the header of a new bid-open application from an extension-plugin context. It sets the
 * bill number, the source entity, the project, the open type taken from the operation key, and the
 * organization copied from the source bill. It also writes defaults for date, saved status,
 * confirmation flag, creator and creation time. process only delegates to setBidOpenApplyHead,
 * which writes straight into the context's target object.
 */
package kd.scm.src.common.bidopen.applyopen;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcCreateBidOpenApplyHead implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
    public void process(ExtPluginContext context) {
        setBidOpenApplyHead(context);
    }

    public void setBidOpenApplyHead(ExtPluginContext context) {
        DynamicObject targetObj = context.getTargetObj();
        PdsCommonUtils.setBillNo("src_bidopenapply", targetObj);
        targetObj.set("srcbilltype", context.getEntityId());
        targetObj.set("project", context.getProjectId());
        targetObj.set("opentype", context.getOperationKey());
        targetObj.set("org", context.getBillObj().getLong("org.id"));
        targetObj.set("billdate", TimeServiceHelper.now());
        targetObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        // 谈判公告
        if ("src_negotiatebill".equals(context.getEntityId())) {
            targetObj.set("stopbiddate", context.getBillObj().getDate("deadline"));
        } else {
            targetObj.set("stopbiddate", context.getBillObj().getDate("stopbiddate"));
        }
        targetObj.set("isconfirm", Boolean.TRUE);
        targetObj.set("creator", RequestContext.get().getCurrUserId());
        targetObj.set("createtime", TimeServiceHelper.now());
    }
}
