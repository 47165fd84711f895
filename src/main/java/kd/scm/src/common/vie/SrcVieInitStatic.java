package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Reads the compete bill as saved and puts the round's fixed settings on the context: round and
 * sub-round, ranking scheme and refresh interval.
 */
public class SrcVieInitStatic implements ISrcVieInitStatic {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		// Loaded by the project id, since the compete bill's id is the project id.
		DynamicObject vieBillObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_compete");
		// A missing bill leaves the context untouched, so later steps must check getVieBillObj for
		// null.
		if (vieBillObj == null) return;
		context.setVieBillObj(vieBillObj);
		context.setTurns(vieBillObj.getString("turns"));
		context.setVieturns(vieBillObj.getString("vieturns"));
		context.setVieTechScheme(vieBillObj.getString("vietechscheme"));
		context.setSrcRefreshTimes(vieBillObj.getInt("refreshtimes"));
	}
}
