/*
 * After a project-end change, copies the ended project's attachments to the new project. This runs
 * only when the src_projectend record linked to the change bill has issource "2" or "3" and names
 * a distinct new project. Any other case returns the result untouched, without success or message.
 */
package kd.scm.src.common.change;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 项目终止的新项目 复制 附件
 */
public class SrcProjectEndAttachHandler implements IDataHandleService{

	private static final long serialVersionUID = 1L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		
		HandleResult result = new HandleResult();
		DynamicObject bidChangeObj = handleEvent.getObj();
		long projectId = bidChangeObj.getLong("project.id");
		// The end record is found by parentid equal to the change bill's primary key as a string.
		DynamicObject compObj = QueryServiceHelper.queryOne("src_projectend","newproject.id,issource",
				new QFilter[] {new QFilter("parentid","=",PdsCommonUtils.object2String(bidChangeObj.getPkValue(),""))});
		if(null == compObj){
			return result;
		}
		String issource = compObj.getString("issource");
		if(!"2".equals(issource) && !"3".equals(issource)){
			return result;
		}
		long newProjectId = compObj.getLong("newproject.id");
		// A zero id on either side, or the new project being the same as the old, skips copying,
		// so attachments are never copied onto their own project.
		if (projectId != 0L && newProjectId != 0L && projectId != newProjectId) {

			DynamicObject targetObj = BusinessDataServiceHelper.loadSingle(newProjectId, "src_project");
			
			// The source set holds just the old project's id as a string.
			Set<String>  srcBillIds =  PdsCommonUtils.buildSet(PdsCommonUtils.object2String(projectId,""));
			AttachmentUtils.cloneAttachments(
					"src_project", srcBillIds, 
					"src_project", targetObj, null);

			result.setSuccess(true);
			String message = ResManager.loadKDString("复制单据附件成功。", "SrcProjectEndAttachHandler_0", "scm-src-common");
			result.setMessage(message);
			return result;
		}
		return result;
	}

}
