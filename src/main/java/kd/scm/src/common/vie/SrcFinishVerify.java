package kd.scm.src.common.vie;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Only a bid that is bidding or paused can be finished, and only once its time is up unless it is
 * finished by hand (handle type "B").
 */
public class SrcFinishVerify implements ISrcFinishVerify {

	private static final long serialVersionUID = 1L;

	@Override
	public void verifyData(PdsVieContext context) {
		String bidStatus = context.getBidStatus();
		// Any other status fails here with this message only. The time check is skipped.
		if (!SrcVieStatusEnums.BIDDING.getValue().equals(bidStatus) && !SrcVieStatusEnums.PAUSED.getValue().equals(bidStatus)) {
			context.setVerify(false);
			context.setMessage(ResManager.loadKDString("只有竞价中或已暂停的竞价才能完成。", "SrcFinishVerify_0", "scm-src-common"));
			return;
		}
		// Handle type "B" is finishing by hand, which may end a bid early. Otherwise any remaining
		// time above zero blocks the finish.
		if (!"B".equals(context.getHandleType()) && PdsVieHelper.getRestOfTime(context) > 0) {
			context.setVerify(false);
			context.setMessage(ResManager.loadKDString("竞价时间未到，不能完成。", "SrcFinishVerify_1", "scm-src-common"));
		}
	}
}
