package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Puts the round's runtime data on the context (status, time left) and ranks the quotes already
 * in (scheme "1"; the cached schemes are built by SrcVieFacade.initRedisCache).
 */
public class SrcVieInitDynamic implements ISrcVieInitDynamic {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		DynamicObject vieBillObj = context.getVieBillObj();
		// Without a compete bill, nothing is set.
		if (vieBillObj == null) return;
		context.setBidStatus(vieBillObj.getString("bidstatus"));
		context.setTimeoutTimes(PdsVieHelper.getRestOfTime(context));
		SrcVieFacade.refreshRank(context);
	}
}
