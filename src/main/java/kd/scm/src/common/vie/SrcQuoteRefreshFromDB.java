/*
 * Turns the base class's rankings into stored ranks. Each price-list row's sorted quotes are
 * numbered 1, 2, 3 in list order, and all of them are saved in one call.
 */
package kd.scm.src.common.vie;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Scheme "1": ranks the round's quotes and writes each rank on its quote row (src_vie_detailf7.rank).
 */
public class SrcQuoteRefreshFromDB extends SrcVieQuoteRank<SrcQuoteRefreshFromDB> {

	@Override
	protected SrcQuoteRefreshFromDB self() {
		return this;
	}

	public void refreshData(PdsVieContext context) {
		List<DynamicObject> rankedRows = new ArrayList<>();
		for (List<DynamicObject> rows : rankedQuotes.values()) {
			for (int i = 0; i < rows.size(); i++) {
				// Rank is the list position plus one, so the best quote, at index 0, gets rank 1.
				rows.get(i).set("rank", i + 1);
				rankedRows.add(rows.get(i));
			}
		}
		// No save is made when nothing was ranked, for example when getData loaded no rows.
		if (rankedRows.isEmpty()) return;
		SaveServiceHelper.save(rankedRows.toArray(new DynamicObject[0]));
	}
}
