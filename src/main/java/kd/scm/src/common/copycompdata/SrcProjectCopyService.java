/*
 * Copies a purchasing project. It loads the source project by the context's project id, creates
 * the new project through the project copy plugin, and then hands both objects to
 * SrcCopyCompDataUtils to copy components and the head.
 */
package kd.scm.src.common.copycompdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.change.SrcProjectCopyHandler;

/**
 * 项目复制
 **/
public class SrcProjectCopyService implements IExtPluginHandler {

    /**
     * 序列号
     */
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(
                context.getProjectId(), "src_project");
        context.setSourceObj(sourceObj);
        DynamicObject targetObj = createProject(context);
        // If the copy plugin leaves no project on the context, no components or head are copied.
        if (null != targetObj) {
            // The new project is set as target, bill and project object, so later plugins find it
            // under any of these.
            context.setTargetObj(targetObj);
        	context.setBillObj(targetObj);
            context.setProjectObj(targetObj);
        	// 复制公共组件数据
			SrcCopyCompDataUtils.copyProjetCompAndHead(context);
        }
    }

    /**
     * 创建采购项目
     */
    protected DynamicObject createProject(ExtPluginContext context) {
       
    	//参数准备
        String sourceType = context.getSourceObj().getString("srctype.sourcetype.number");
        long srctypeId = context.getSourceObj().getLong("srctype.id");
        // These parameters feed the copy plugin and the later steps through the context's param
        // map.
        context.getParamMap().put("sourcetype", sourceType);
        context.getParamMap().put("srctype", srctypeId);
        context.getParamMap().put("bidname", context.getSourceObj().getString("bidname"));
        context.getParamMap().put("billno", context.getSourceObj().getString("billno"));
        // An empty issource makes later steps exclude source-tracking fields and copy bill
        // attachments.
        context.getParamMap().put("issource", "");
        context.getParamMap().put("version", context.getSourceObj().getInt("version"));
        
    	//执行项目复制插件创建项目
        ExtPluginFactory.executeExtplugin(SrcProjectCopyHandler.class.getSimpleName(), context, true,
                SrcProjectCopyHandler.class.getName());
        // Returns whatever project object the context holds after the plugin has run.
        return context.getProjectObj();
    }
}
