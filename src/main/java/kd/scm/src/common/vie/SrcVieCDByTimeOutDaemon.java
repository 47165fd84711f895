/*
 * Background loop that closes an auction when its countdown runs out. Each pass rebuilds the
 * context from the project id and reads the time left. It calls SrcVieFacade.vieFinish once the
 * time is used up while the status is still bidding. The loop runs until the status leaves bidding
 * or the thread is interrupted.
 */
package kd.scm.src.common.vie;

import kd.scm.common.enums.BidStatusEnum;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieCDByTimeOutDaemon implements ISrcVieCDByTimeOut {
	
	private static final long serialVersionUID = 1L;
	
	public SrcVieCDByTimeOutDaemon() {

    }

	@Override
	public void process(PdsVieContext context) {
		while (true) {
			// A fresh context on each pass picks up extensions, pauses or finishes saved by other
			// requests since the last check.
			PdsVieContext newContext = SrcVieFactory.getSrcVieInitContext()
					.createVieContext(context.getProjectId());
			long restOfTime = PdsVieHelper.getRestOfTime(newContext);
            if (restOfTime <= 0 && BidStatusEnum.BIDDING.getVal()
				.equals(newContext.getBidStatus())) {
                SrcVieFacade.vieFinish(newContext);
            }
			// A finish attempt that leaves the status at bidding keeps the loop running, so it is
			// retried on the next pass.
			if(!BidStatusEnum.BIDDING.getVal().equals(newContext.getBidStatus())) break;
			try {
            	// The sleep interval comes from the refresh setting in seconds; an interrupt keeps
            	// its flag and ends the loop.
            	Thread.sleep((newContext.getSrcRefreshTimes() * 1000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
    }
}
