package kd.scm.src.common.vie;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * Reads the quotes of the current round and sub-round (src_vie_detailf7) and ranks them per
 * price-list row; the subclasses write the ranks where their scheme keeps them.
 */
abstract class SrcVieQuoteRank<T extends SrcVieQuoteRank<T>> {

	/**
	 * Empty until getData, so handleData before getData ranks nothing.
	 */
	private DynamicObject[] quoteRows = new DynamicObject[0];
	/** price-list row id -> the latest quote of each supplier, best first (rank 1). */
	protected final Map<Long, List<DynamicObject>> rankedQuotes = new LinkedHashMap<>();

	/**
	 * Returns the subclass type, so the chain can end in the subclass's own write step.
	 */
	protected abstract T self();

	public T getData(PdsVieContext context) {
		QFilter qfilter = new QFilter("project", QCP.equals, context.getProjectId());
		qfilter.and("turns", QCP.equals, context.getTurns())
		.and("vieturns", QCP.equals, context.getVieturns());
		quoteRows = BusinessDataServiceHelper.load(
				"src_vie_detailf7",
				"project,turns,vieturns,purlist,supplier,price,quotedate,rank",
				qfilter.toArray());
		return self();
	}

	/** Keeps each supplier's latest quote per price-list row; the lowest price ranks first, on equal prices the earlier quote. */
	public T handleData(PdsVieContext context) {
		// Null dates sort first, so a quote without a date counts as the earliest.
		Comparator<Date> dateOrder = Comparator.nullsFirst(Comparator.naturalOrder());
		Map<Long, Map<Long, DynamicObject>> latestQuotes = new LinkedHashMap<>();
		for (DynamicObject row : quoteRows) {
			// A supplier's later quote replaces the kept one only when strictly later. On equal
			// dates, the row loaded first stays.
			latestQuotes.computeIfAbsent(row.getLong("purlist.id"), k -> new LinkedHashMap<>())
				.merge(row.getLong("supplier.id"), row,
					(kept, other) -> dateOrder.compare(other.getDate("quotedate"), kept.getDate("quotedate")) > 0 ? other : kept);
		}
		// Cleared so a second call does not keep rows from an earlier read.
		rankedQuotes.clear();
		// Price must be non-null, or the sort throws. Example: prices 90 and 90 quoted at 10:01
		// and 10:00; the 10:00 quote is rank 1.
		Comparator<DynamicObject> rankOrder = Comparator.comparing((DynamicObject row) -> row.getBigDecimal("price"))
				.thenComparing(row -> row.getDate("quotedate"), dateOrder);
		for (Map.Entry<Long, Map<Long, DynamicObject>> entry : latestQuotes.entrySet()) {
			List<DynamicObject> rows = new ArrayList<>(entry.getValue().values());
			rows.sort(rankOrder);
			rankedQuotes.put(entry.getKey(), rows);
		}
		return self();
	}
}
