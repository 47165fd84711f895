package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Pauses a bid that is bidding: the compete bill (and its current turns row) become paused and the
 * moment is kept in pausestarttime, which stops the remaining time until the bid restarts.
 */
public class SrcViePause implements ISrcViePause {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		DynamicObject vieBillObj = context.getVieBillObj();
		// Pausing a bid that is paused, finished or not started fails and changes nothing.
		if (!SrcVieStatusEnums.BIDDING.getValue().equals(vieBillObj.getString("bidstatus"))) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("只有竞价中的竞价才能暂停。", "SrcViePause_0", "scm-src-common"));
			return;
		}
		vieBillObj.set("bidstatus", SrcVieStatusEnums.PAUSED.getValue());
		// SrcVieRestart subtracts this moment from the restart time and adds the difference to
		// pausetime.
		vieBillObj.set("pausestarttime", TimeServiceHelper.now());
		DynamicObject turnsObj = SrcVieInitContext.getTurnsRow(vieBillObj, context.getTurns(), context.getVieturns());
		if (turnsObj != null) turnsObj.set("turnsbidstatus", SrcVieStatusEnums.PAUSED.getValue());
		SaveServiceHelper.save(new DynamicObject[] { vieBillObj });
		// Later steps of the same action see the paused status without reloading.
		context.setBidStatus(SrcVieStatusEnums.PAUSED.getValue());
		context.setSucced(true);
		context.setMessage(ResManager.loadKDString("竞价已暂停。", "SrcViePause_1", "scm-src-common"));
	}
}
