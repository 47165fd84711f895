package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Extends a bid that is bidding or paused by the minutes the context gives (getDelayTime), added
 * to the compete bill's added time; a running daemon sees the new end on its next pass.
 */
public class SrcVieDelaytime implements ISrcVieDelaytime {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		DynamicObject vieBillObj = context.getVieBillObj();
		String bidStatus = vieBillObj.getString("bidstatus");
		// Any other status leaves the bill unchanged and reports failure.
		if (!SrcVieStatusEnums.BIDDING.getValue().equals(bidStatus) && !SrcVieStatusEnums.PAUSED.getValue().equals(bidStatus)) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("只有竞价中或已暂停的竞价才能延长时间。", "SrcVieDelaytime_0", "scm-src-common"));
			return;
		}
		// The delay is added to addtime, so repeated extensions add up. The bill is saved before
		// the remaining time is recomputed.
		vieBillObj.set("addtime", vieBillObj.getLong("addtime") + context.getDelayTime());
		SaveServiceHelper.save(new DynamicObject[] { vieBillObj });
		context.setTimeoutTimes(PdsVieHelper.getRestOfTime(context));
		context.setSucced(true);
		context.setMessage(String.format(ResManager.loadKDString("竞价时间已延长%s分钟。", "SrcVieDelaytime_1", "scm-src-common"),
				context.getDelayTime()));
	}
}
