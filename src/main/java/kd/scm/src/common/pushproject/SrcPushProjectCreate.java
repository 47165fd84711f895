/*
 * Creates one sourcing project per pushed target bill after a successful push. For each target, it
 * allocates a project id from the sourcing flow configured for that target and fills header fields
 * from the flow and the target. It links the project to the source application or demand, creates
 * the entry data and saves the project, then assigns the bill number and saves again. The project
 * and the loaded source bill are stored in the context's two maps, keyed by target id, before the
 * result message is set.
 */
package kd.scm.src.common.pushproject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OrgAndUserUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 下推寻源项目创建
 */
public class SrcPushProjectCreate implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// The whole step is skipped when an earlier step has marked the context as failed.
		if (!context.isSucced()) {
			return;
		}
		for (DynamicObject targetObj : context.getTargetObjs()) {
			// createProject reads the current target from the context, so it must be set before
			// each call.
			context.setTargetObj(targetObj);
			createProject(context);
		}
	}

	public void createProject(ExtPluginContext context) {
		// 获取对应寻源组织下的寻源页面流程配置
		DynamicObject sourceFlowObj = SrcPushProjectUtils.getSourceFlowObj(context.getTargetObj());
		// 创建项目ID
		long projectId = SrcProjectUtil.createNewBillId("src_project", sourceFlowObj.getString("sourcetype.number"),
				sourceFlowObj.getLong("id"), false);
		// 创建项目失败后，不下推生成寻源项目
		if (projectId == 0) {
			// An id of 0 means creation failed. The context is marked unsuccessful and no project
			// is built for this target.
			context.setSucced(false);
			return;
		}
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
		if (null == projectObj) {
			context.setSucced(false);
			return;
		}
		projectObj.set("bidname", context.getTargetObj().getString("bidname"));
		long orgId = context.getTargetObj().getLong("org.id");
		if (orgId == 0) {
			// A target without an org takes the business org returned by getHasPermBizOrgId for
			// src_project.
			orgId = OrgAndUserUtils.getHasPermBizOrgId("src_project", "02");
		}
		projectObj.set("org", orgId);
		projectObj.set("sourcetype", sourceFlowObj.getLong("sourcetype.id"));
		projectObj.set("sourceclass", sourceFlowObj.getLong("sourceclass.id"));
		projectObj.set("managetype", sourceFlowObj.getString("managetype"));
		SrcProjectUtil.setBizTypeDefaultValue(projectObj, context.getTargetObj().getDynamicObject("biztype"));
		
		// The template comes from the first row of the flow's entrynode collection, so the flow
		// needs at least one node row.
		long templateId = sourceFlowObj.getDynamicObjectCollection("entrynode").get(0).getLong("template.id");
		projectObj.set("template", templateId);
		
		// Only the first botp-linked source id is used, both for the link field and later for
		// loading the source bill.
		Set<Long> srcBillIds = SrcPushProjectUtils.getSrcBillIdsByBotpLink(context);
		if ("src_apply".equals(context.getEntityId())) {
			projectObj.set("srcapply", srcBillIds.iterator().next());
		} else if ("src_demand".equals(context.getEntityId())) {
			projectObj.set("source", srcBillIds.iterator().next());
			projectObj.set("scene", context.getTargetObj().getLong("scene.id"));
		}
		// 设置项目状态
		projectObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		projectObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
		// 设置当前节点
		projectObj.set("currentnode", PdsBizNodeEnums.PROJECT.getId());
		// 设置当前节点名称
		projectObj.set("currentnodename", projectObj.get("currentnode.name"));
		// 子表数据创建
		SrcProjectUtil.createEntryData(projectObj);
		// 保存
		PdsCommonUtils.saveDynamicObjects(projectObj);
		// 设置单据编号(生成编号)
		projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
		// The project is reloaded after the first save, so the bill number is assigned on the
		// stored record, which is then saved again.
		PdsCommonUtils.setBillNo("src_project", projectObj);
		// 保存
		PdsCommonUtils.saveDynamicObjects(projectObj);

		context.setProjectObj(projectObj);
		context.getObjMap().put(context.getTargetObj().getLong("id"), projectObj);
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(srcBillIds.iterator().next(),
				context.getEntityId());
		context.getObjMap2().put(context.getTargetObj().getLong("id"), billObj);

		// Called last, after the project and source bill have been placed in the context maps.
		SrcPushProjectUtils.setResultMessage(context);
	}
}
