package kd.scm.src.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * Qualification (资格) review helpers.
 */
public class SrcAptitudeUtils {

    /**
     * Whether the suppliers must reply with their qualification information: the project flow's
     * extension parameter "isSupplierReplyAptitude" (default false).
     */
    public static boolean isSupplierReplyAptitude(DynamicObject billObj) {
        // The bill's srctype holds its sourcing flow, a pds_flowconfig record.
        long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
        // The flag is false when the flow does not set the parameter.
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
                "isSupplierReplyAptitude", false, SrmCommonUtil.getPkValue(billObj)));
    }

    /**
     * 下达资格评审任务: issues a score task for each tendering supplier whose qualification part is
     * open, for the given packages (all when empty).
     */
    public static void pushScoreTask(IFormView view, List<Long> packageIds) {
        // The tasks are issued for the bill shown in this form.
        DynamicObject billObj = view.getModel().getDataEntity();
        SrcBidOpenFacade.pushScoreTask(view, billObj, "aptopen", packageIds, "aptopen");
    }
}
