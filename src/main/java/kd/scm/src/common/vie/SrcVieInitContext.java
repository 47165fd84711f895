package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Loads the context of a project's competitive bid from its compete bill (src_compete, whose id is
 * the project id), without a form.
 */
public class SrcVieInitContext {

	public PdsVieContext createVieContext(long projectId) {
		PdsVieContext context = new PdsVieContext();
		context.setProjectId(projectId);
		new SrcVieInitStatic().process(context);
		DynamicObject vieBillObj = context.getVieBillObj();
		// Without a compete bill, the context holds only the project id; the status and time left
		// stay unset.
		if (vieBillObj != null) {
			context.setBidStatus(vieBillObj.getString("bidstatus"));
			context.setTimeoutTimes(PdsVieHelper.getRestOfTime(context));
		}
		return context;
	}

	/** The compete bill's row of the given round and sub-round (entry turnsentry), or null. */
	public static DynamicObject getTurnsRow(DynamicObject vieBillObj, String turns, String vieturns) {
		for (DynamicObject row : vieBillObj.getDynamicObjectCollection("turnsentry")) {
			// turns and vieturns must be non-null, or equals throws. A row whose values are null
			// never matches.
			if (turns.equals(row.getString("turns")) && vieturns.equals(row.getString("vieturns"))) return row;
		}
		return null;
	}
}
