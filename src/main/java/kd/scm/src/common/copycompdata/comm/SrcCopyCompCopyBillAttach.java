/*
 * Copies the attachments of the context's source bill onto its target bill; both objects are read
 * from the plugin context, so the caller must set them before process runs.
 */
package kd.scm.src.common.copycompdata.comm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 复制单据附件: clones the attachments of the source bill onto the target bill.
 */
public class SrcCopyCompCopyBillAttach implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject sourceObj = context.getSourceObj();
        DynamicObject targetObj = context.getTargetObj();
        // Source attachments are found by the source entity name and a one-element set holding the
        // source primary key as a string.
        AttachmentUtils.cloneAttachments(sourceObj.getDataEntityType().getName(),
                PdsCommonUtils.buildSet(String.valueOf(SrmCommonUtil.getPkValue(sourceObj))),
                targetObj.getDataEntityType().getName(), targetObj, null);
    }
}
