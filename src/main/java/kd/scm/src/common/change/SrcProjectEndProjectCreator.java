/*
 * Creates a follow-up sourcing project when a project is ended, driven by the issource value of
 * the src_projectend component on the change bill. For "1" it stops without success. Otherwise
 * createProject runs SrcProjectCopyHandler through the extension plugin factory and takes the
 * project it stores in the context. If a project was returned, copyProjetInfo copies component
 * data and header from the old project for "2" and "3" only. writeBackProject then records the new
 * project on the end component and saves it, so the project must exist before either step.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.SrcCopyCompDataUtils;

public class SrcProjectEndProjectCreator implements IDataHandleService {

	private static final long serialVersionUID = 1L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();

		DynamicObject bidChangeObj = handleEvent.getObj();

		DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_projectend");
		String issource = endChgObj.getString("issource");

		if ("1".equals(issource)) {
			// Returning here leaves the result without success or message.
			return result;// issource为1时不创建新项目
		}

		DynamicObject projectObj = createProject(bidChangeObj, endChgObj, issource);
		// A null project skips copying and write-back, yet the success message below is still set.
		if (null != projectObj) {
			DynamicObject preProjectObj = getProjectObj(handleEvent, "src_project");
			copyProjetInfo(projectObj, preProjectObj,issource);
			writeBackProject(endChgObj, projectObj,issource);
		}

		String message = ResManager.loadKDString("创建新寻源项目成功。", "SrcProjectEndProjectCreator_0", "scm-src-common");
		result.setSuccess(true);
		result.setMessage(message);
		return result;
	}


	protected DynamicObject createProject(DynamicObject bidChangeObj, DynamicObject endChgObj, String issource) {
		String sourceType = endChgObj.getString("srctype.sourcetype.number");
		long srctypeId = endChgObj.getLong("srctype.id");

		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(bidChangeObj);
		context.getParamMap().put("sourcetype", sourceType);
		context.getParamMap().put("srctype", srctypeId);
		context.getParamMap().put("bidname", endChgObj.getString("bidname"));
		context.getParamMap().put("billno", endChgObj.getString("billno"));
		context.getParamMap().put("issource", issource);
		// version is passed as an int; SrcProjectCopyHandler writes it to the project only for
		// issource "3".
		context.getParamMap().put("version", endChgObj.getInt("version"));

		// The new project is whatever the executed handler stored in the context;
		// SrcProjectCopyHandler stores it after saving.
		ExtPluginFactory.executeExtplugin(SrcProjectCopyHandler.class.getSimpleName(), context, true ,SrcProjectCopyHandler.class.getName());
		return context.getProjectObj();
	}

	protected void writeBackProject(DynamicObject endChgObj, DynamicObject projectObj, String issource) {
		endChgObj.set("newproject", projectObj.getLong("id"));
		// For "2" and "4" the end record takes the generated bill number; for "3" the project
		// already received the end record's billno, so no write-back is needed.
		if ("2".equals(issource) || "4".equals(issource)) {
			endChgObj.set("billno", projectObj.getString("billno"));
		}
		PdsCommonUtils.saveDynamicObjects(endChgObj);
	}

	protected void copyProjetInfo(DynamicObject projectObj, DynamicObject preProjectObj, String issource) {
		// Issource "4" gets a new project but no copied components or header.
		if (!"2".equals(issource) && !"3".equals(issource)) {
			return;
		}
		// The old project is the only source; target, project and bill roles all point at the new
		// project.
		ExtPluginContext context = new ExtPluginContext();
		context.setSourceObj(preProjectObj);
		context.setTargetObj(projectObj);
		context.setProjectObj(projectObj);
		context.setBillObj(projectObj);

		context.getParamMap().put("issource", issource);
		SrcCopyCompDataUtils.copyProjetCompAndHead(context);
	}

	/**
	 * The full record (entity entityName) of the change bill's project.
	 */
	protected DynamicObject getProjectObj(HandleEvent handleEvent, String entityName) {
		long projectId = SrmCommonUtil.getPkValue(handleEvent.getObj().getDynamicObject("project"));
		return BusinessDataServiceHelper.loadSingle(projectId, entityName);
	}
}
