/*
 * Ends the current round in two steps. The compete bill and its matching turns row are set to
 * finished first. Then every quote bill of the round that is not terminated gets isfinish "1".
 * Each group goes to SrcVieFacade.setFinishData under its own entity name.
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Marks the compete bill (and its current turns row) finished and the round's quote bills
 * finished, and hands them to SrcVieFacade.setFinishData; the facade saves them.
 */
public class SrcVieFinish implements ISrcVieFinish {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsVieContext context) {
		DynamicObject competeBillObj = context.getVieBillObj();
		competeBillObj.set("bidstatus", SrcVieStatusEnums.FINISHED.getValue());
		DynamicObject turnsObj = SrcVieInitContext.getTurnsRow(competeBillObj, context.getTurns(), context.getVieturns());
		// With no turnsentry row for this round and sub-round, only the bill's own status changes.
		if (turnsObj != null) turnsObj.set("turnsbidstatus", SrcVieStatusEnums.FINISHED.getValue());
		SrcVieFacade.setFinishData(context, "src_compete", new DynamicObject[] { competeBillObj });

		QFilter qfilter = new QFilter("project", QCP.equals, context.getProjectId());
		// The filter uses the round only, not the sub-round, so quote bills from every sub-round
		// of this round are marked.
		qfilter.and("turns", QCP.equals, context.getTurns());
		qfilter.and("bizstatus", QCP.not_equals, ProcessStatusEnums.TERMINATED.getValue());
		DynamicObject[] quoteObjs = BusinessDataServiceHelper.load("tnd_quotebill", "isfinish,turns,vieturns", qfilter.toArray());
		// With no open quote bills, only the compete bill reaches setFinishData.
		if (quoteObjs == null || quoteObjs.length == 0) return;
		for (DynamicObject quoteObj : quoteObjs) {
			quoteObj.set("isfinish", "1");
		}
		SrcVieFacade.setFinishData(context, "tnd_quotebill", quoteObjs);
	}
}
