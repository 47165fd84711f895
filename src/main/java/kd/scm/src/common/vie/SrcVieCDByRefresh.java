package kd.scm.src.common.vie;

import kd.bos.form.IFormView;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * A countdown tick of the bidding form: recomputes the time left, refreshes the ranks where the
 * scheme keeps them, and shows the seconds left in the form's field resttime.
 */
public class SrcVieCDByRefresh implements ISrcVieCDByRefresh {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		// The time left is recomputed on every tick before the ranks and the field use it.
		context.setTimeoutTimes(PdsVieHelper.getRestOfTime(context));
		// Other schemes refresh no ranks on a tick, only the time left.
		if ("1".equals(context.getVieTechScheme())) {
			SrcVieFacade.refreshRank(context);
		} else if ("2".equals(context.getVieTechScheme()) || "3".equals(context.getVieTechScheme())) {
			SrcVieFactory.getSrcRedisUpdateFromDB().getData(context).handleData(context).updateRedis(context);
		}
		IFormView view = context.getView();
		// Milliseconds go to whole seconds, floored at 0: 2500 ms shows 2, and -1500 ms shows 0.
		// Without a view, nothing is shown.
		if (view != null) view.getModel().setValue("resttime", Math.max(0L, context.getTimeoutTimes() / 1000));
	}
}
