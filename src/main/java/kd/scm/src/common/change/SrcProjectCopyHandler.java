/*
 * Creates a new src_project and fills its header from a predecessor project, then saves it and
 * stores it in the plugin context as the project object. Inputs come from the context's parameter
 * map: sourcetype, srctype, issource, bidname, and for issource "3" also billno and version. The
 * target project defaults to a load of the newly created id, and the source to the bill's project
 * field.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 根据原项目创建新项目并复制表头信息
 */
public class SrcProjectCopyHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;


	@Override
	public void process(ExtPluginContext context) {
		
		createAndCopyProject(context);
	}
	

	public void createAndCopyProject(ExtPluginContext context) {

		String sourceType = (String) context.getParamMap().get("sourcetype");
		// srctype is unboxed from Long, so the parameter map must hold a non-null value under this
		// key.
		long srctypeId = (Long) context.getParamMap().get("srctype");
		String issource = PdsCommonUtils.object2String(context.getParamMap().get("issource"),"");
		long projectId = SrcProjectUtil.createNewBillId("src_project", sourceType, srctypeId);

		// A target object supplied by the caller is used as is; otherwise the record for the new
		// id is loaded.
		DynamicObject projectObj = null != context.getTargetObj() ? context.getTargetObj()
				: BusinessDataServiceHelper.loadSingle(projectId, "src_project");
		DynamicObject preProjectObj = null != context.getSourceObj() ? context.getSourceObj()
				: context.getBillObj().getDynamicObject("project");
		// Only issource "3" carries over the bill number and version from the parameters; other
		// values keep those of the new record.
		if("3".equals(issource)){
			projectObj.set("billno", context.getParamMap().get("billno"));
			projectObj.set("version", context.getParamMap().get("version"));
		}
		
		projectObj.set("bidname", context.getParamMap().get("bidname"));
		
		// Org, currency and business type are set by primary key taken from the predecessor's base
		// data objects.
		projectObj.set("org", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("org")));
		projectObj.set("currency", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("currency")));
		projectObj.set("biztype", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("biztype")));
		projectObj.set("taxtype", preProjectObj.getString("taxtype"));
		projectObj.set("tendertype", preProjectObj.getString("tendertype"));

		// The new project always starts at the node whose number is the PROJECT business node.
		projectObj.set("currentnode",
				PdsCommonUtils.getBasedataIdByNumber("pds_biznode", PdsBizNodeEnums.PROJECT.getValue()));
		// Creator fields are filled only when a bill object is present; otherwise they keep the
		// new record's values.
		if (null != context.getBillObj()) {
			projectObj.set("creator", context.getBillObj().getLong("creator.id"));
			projectObj.set("projectcreator", context.getBillObj().getLong("creator.id"));
		}
		PdsCommonUtils.saveDynamicObjects(projectObj);
		// Callers read the saved project back from the context after the plugin runs.
		context.setProjectObj(projectObj);
	}
}
