package kd.scm.src.common.vie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Starts the bid again from now: a paused bid resumes (the time spent paused is added to
 * pausetime), a finished one opens its next sub-round (vieturns + 1, added time and add-time
 * count cleared), one not yet started opens. The quote bills are reopened and their cost details
 * set back to saved; then the round is set up again (static, dynamic, cached ranks).
 */
public class SrcVieRestart implements ISrcVieRestart {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		DynamicObject competeBillObj = context.getVieBillObj();
		String bidStatus = competeBillObj.getString("bidstatus");
		// Only a bidding bid is refused. Paused, finished and every other status go on.
		if (SrcVieStatusEnums.BIDDING.getValue().equals(bidStatus)) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("竞价进行中，不能重新开始。", "SrcVieRestart_0", "scm-src-common"));
			return;
		}
		Date now = TimeServiceHelper.now();
		String turns = competeBillObj.getString("turns");
		String vieturns = competeBillObj.getString("vieturns");
		if (SrcVieStatusEnums.PAUSED.getValue().equals(bidStatus)) {
			Date pauseStartTime = competeBillObj.getDate("pausestarttime");
			// With no pause start kept, no pause time is added.
			if (pauseStartTime != null) {
				// In milliseconds: paused at 10:00:00 and restarted at 10:05:00 adds 300000 to
				// pausetime.
				competeBillObj.set("pausetime", competeBillObj.getLong("pausetime") + now.getTime() - pauseStartTime.getTime());
			}
		} else if (SrcVieStatusEnums.FINISHED.getValue().equals(bidStatus)) {
			// NumberUtils.toInt gives 0 for a null or non-numeric value, so "2" becomes "3" and a
			// blank becomes "1".
			vieturns = String.valueOf(NumberUtils.toInt(vieturns) + 1);
			competeBillObj.set("vieturns", vieturns);
			competeBillObj.set("addtime", 0L);
			competeBillObj.set("addtimecount", 0);
			// The new sub-round starts with no last quote and no pause.
			competeBillObj.set("lastquotedate", null);
			competeBillObj.set("pausetime", 0L);
			competeBillObj.set("pausestarttime", null);
			// The new row is what getTurnsRow finds below. A paused bid keeps its existing row,
			// and the row may be null.
			DynamicObject turnsObj = competeBillObj.getDynamicObjectCollection("turnsentry").addNew();
			turnsObj.set("turns", turns);
			turnsObj.set("vieturns", vieturns);
		}
		// setCompeteBillStatus takes the new open time from a bill of its own.
		DynamicObject openObj = BusinessDataServiceHelper.newDynamicObject("src_compete");
		openObj.set("opendate", now);
		List<DynamicObject> competeBillObjs = new ArrayList<>(1);
		SrcVieFacade.setCompeteBillStatus(openObj, competeBillObj,
				SrcVieInitContext.getTurnsRow(competeBillObj, turns, vieturns), competeBillObjs);
		List<DynamicObject> quoteBillObjs = new ArrayList<>();
		SrcVieFacade.setQuoteBillStatus(context.getProjectId(), turns, vieturns, quoteBillObjs);
		List<DynamicObject> costDetailObjs = new ArrayList<>();
		SrcVieFacade.setCostDetailStatus(quoteBillObjs, costDetailObjs);
		// The three saves commit together; any failure rolls all of them back and is rethrown.
		try (TXHandle h = TX.required()) {
			try {
				SaveServiceHelper.save(competeBillObjs.toArray(new DynamicObject[0]));
				if (!quoteBillObjs.isEmpty()) SaveServiceHelper.save(quoteBillObjs.toArray(new DynamicObject[0]));
				if (!costDetailObjs.isEmpty()) SaveServiceHelper.save(costDetailObjs.toArray(new DynamicObject[0]));
			} catch (RuntimeException e) {
				h.markRollback();
				throw e;
			}
		}
		// Set up again only after the save, from the bill as saved.
		SrcVieFacade.initVieStatic(context);
		SrcVieFacade.initVieDynamic(context);
		PdsVieHelper.allowInitializeRedisCache(context, "1");
		SrcVieFacade.initRedisCache(context);
		context.setMessage(ResManager.loadKDString("竞价已重新开始。", "SrcVieRestart_1", "scm-src-common"));
	}
}
