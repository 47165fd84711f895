package kd.scm.src.common.vie;

import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * The bidding form's time-out: checks once and finishes the bid if its time is up while it is
 * still bidding. Never loops, so the form's thread is not held.
 */
public class SrcVieCDByTimeOut implements ISrcVieCDByTimeOut {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		// Both must hold: an expired bid that is paused or finished is left as it is.
		if (PdsVieHelper.getRestOfTime(context) <= 0
				&& BidStatusEnum.BIDDING.getVal().equals(context.getBidStatus())) {
			SrcVieFacade.vieFinish(context);
		}
	}
}
