/*
 * Handles a bid change by moving its project to a fixed terminal business node and marking it
 * terminated, then logging success on the change bill. updateCurrentNode loads only the four node
 * and status fields of src_project, changes them and saves the record.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 更新项目当前节点为终止节点
 *
 */
public class SrcBidProjectEndHandleCurrentNode implements IDataHandleService {

	private static final long serialVersionUID = 4779904550923800796L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();

		DynamicObject bidChangeObj = handleEvent.getObj();

		// 目标项目ID
		long projectId = bidChangeObj.getDynamicObject("project").getLong("id");
		
		// 更新当前节点
		updateCurrentNode(projectId);
		
		String message = ResManager.loadKDString("变更成功","SrcBidProjectEndHandleCurrentNode_0",
				"scm-src-common");
		result.setSuccess(true);
		result.setMessage(message);
		this.handleLog(handleEvent, message);
		return result;
	}
	
	public void updateCurrentNode(long projectId) {
		
		StringBuilder selectSb = new StringBuilder();
		selectSb.append("currentnode").append(",");
		selectSb.append("terminalnode").append(",");
		selectSb.append("openstatus").append(",");
		selectSb.append("currentnodename");
		// Only the listed fields are loaded, so only these can be read or set before the save.
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project",selectSb.toString());
		// The old current node is copied into terminalnode before currentnode is overwritten;
		// reversing these lines would lose the node the project ended at.
		projectObj.set("terminalnode", projectObj.get("currentnode"));
		// The node's name is read by the same fixed id written to currentnode, so the name and the
		// id stored on the project stay consistent.
		DynamicObject bizNode = BusinessDataServiceHelper.loadSingleFromCache(1291999207766400000L,"pds_biznode","id,name");
		projectObj.set("currentnodename", bizNode.get("name"));
		projectObj.set("currentnode", 1291999207766400000L);
		projectObj.set("openstatus", BidOpenStatusEnums.TERMINATED.getValue());
		SaveServiceHelper.save(new DynamicObject[] { projectObj });
	}

	
    /**
     * Writes the message to the change bill's log through SrcBidChangeUtil.
     */
    private void handleLog(HandleEvent handleEvent, String message) {
    	DynamicObject bidChange = handleEvent.getObj();
    	SrcBidChangeUtil.log(bidChange,message);
	}
}
