package kd.scm.src.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Bid-change helpers.
 */
public class SrcBidChangeUtil {

    /**
     * Writes a line of the change log: a src_bidchangelog record with the change bill (billid), its
     * project, the message, the current user and the time.
     */
    public static void log(DynamicObject bidChangeObj, String message) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("src_bidchangelog");
        logObj.set("billid", SrmCommonUtil.getPkValue(bidChangeObj));
        // The project is read from the change bill, which must carry one.
        logObj.set("project", SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project")));
        logObj.set("message", message);
        logObj.set("creator", RequestContext.get().getCurrUserId());
        // Server time is used, not the client's clock.
        logObj.set("createtime", TimeServiceHelper.now());
        // The log line is saved at once by itself, not together with the change bill.
        SaveServiceHelper.save(new DynamicObject[] {logObj});
    }
}
