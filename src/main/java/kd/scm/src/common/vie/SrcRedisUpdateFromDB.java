package kd.scm.src.common.vie;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Schemes "2"/"3": ranks the round's quotes and writes them to the shared cache, one entry per
 * price-list row under "projectId|purlistId" holding supplier id -> rank (best first).
 */
public class SrcRedisUpdateFromDB extends SrcVieQuoteRank<SrcRedisUpdateFromDB> {

	/**
	 * Lets the chain getData(...).handleData(...) end on this class's own updateRedis.
	 */
	@Override
	protected SrcRedisUpdateFromDB self() {
		return this;
	}

	public void updateRedis(PdsVieContext context) {
		for (Map.Entry<Long, List<DynamicObject>> entry : rankedQuotes.entrySet()) {
			// A LinkedHashMap keeps the suppliers in rank order, best first, as they are put.
			Map<Long, Integer> supplierRanks = new LinkedHashMap<>();
			List<DynamicObject> rows = entry.getValue();
			for (int i = 0; i < rows.size(); i++) {
				supplierRanks.put(rows.get(i).getLong("supplier.id"), i + 1);
			}
			// For example, project 12 and price-list row 34 give the key "12|34". Each entry
			// replaces that row's previous ranks.
			String key = String.valueOf(context.getProjectId()) + '|' + String.valueOf(entry.getKey());
			PdsVieHelper.getInstance().put(key, supplierRanks);
		}
	}
}
