/*
 * Starts a component copy from a form opened under a parent. It loads the project named in the
 * current form's project field as the source, uses the parent view's data entity as the target,
 * and runs the shared component and head copy.
 */
package kd.scm.src.common.copycompdata.comm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.copycompdata.SrcCopyCompDataUtils;

/**
 * 复制组件数据入口
 **/
public class SrcCopyCompBeginCopyData implements IExtPluginHandler {

    /** 序列号 */
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
    	copyCompData(context);
    }

	private void copyCompData(ExtPluginContext context) {
		// 获取采购项目
		DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(
        		context.getView().getModel().getDataEntity().getLong("project.id"), "src_project");
        context.setSourceObj(sourceObj);
        DynamicObject targetObj = context.getView().getParentView().getModel().getDataEntity(true);
        context.setTargetObj(targetObj);
        // As in the project copy service, one target object serves as target, project and bill
        // object.
        context.setProjectObj(targetObj);
    	context.setBillObj(targetObj);
    	// 复制公共组件数据
        SrcCopyCompDataUtils.copyProjetCompAndHead(context);
	}

}
