/*
 * Copies head fields and template entries from the source project to the target, skipping the
 * context's excluded fields. It copies bill attachments unless issource is "2" or "3", saves the
 * target, and refreshes the parent view when the context has a view.
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.List;
import java.util.Set;

import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class SrcCopyProjectHeadData implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		copyProjectHeadData(context);
	}

	protected void copyProjectHeadData(ExtPluginContext context) {
		// 1、复制固定字段
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(context.getTargetObj());
        Set<String> excludedFields = context.getExcludedFields();
        // A bid name already on the target is kept instead of being overwritten by the source's.
        if(StringUtils.isNotBlank(context.getTargetObj().getString("bidname"))) {
        	excludedFields.add("bidname");
        }
		PdsCommonUtils.copyDynamicObjectValue(context.getSourceObj(), context.getTargetObj(), properties, excludedFields, -1);
		
		// Template entry rows use the same exclusions as the head.
		PdsCommonUtils.copyDynamicObjectEntryValue(null, context.getSourceObj(), "tplentry",
				context.getTargetObj(), "tplentry", excludedFields, true, false);
		
		// 2、复制单据附件
		String issource = PdsCommonUtils.object2String(context.getParamMap().get("issource"), "");
        // This uses the same issource rule as the excluded source-tracking fields.
        if(!"2".equals(issource) && !"3".equals(issource)){
        	ExtPluginFactory.executeExtplugin(SrcCopyCompCopyBillAttach.class.getSimpleName(), context, true);
        }
		
		// 3、保存目标单据
		PdsCommonUtils.saveDynamicObjects(context.getTargetObj());
		
		// 4、刷新父页面
        if (null != context.getView()) {
            PdsCommonUtils.refreshParentView(context.getView());
        }
	}
}
