package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.calc.rank.ISrcRankCoreCalc;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 合成计算: ranks the suppliers' quoted purchase-list rows of a project and lets the registered
 * ISrcRankCoreCalc handlers adjust the ranking before it is saved.
 */
public class SrcCalcHelper {

    /**
     * Ranks the project's assessment rows, runs the "ISrcRankCoreCalc" handlers on them and saves
     * them.
     * <p>
     * Assessment rows are the suppliers' purchase-list rows of the project (src_purlistf7 with a
     * supplier) whose status is a valid quote (not to-quote, invalid, discarded or terminated).
     * The sum type is the project's management type (managetype, "1" when blank): rows are grouped
     * by purchase-list row ("3"), by package ("2") or over the whole project (any other value).
     * Within a group each supplier is ranked by its total tax amount, lowest first; suppliers with
     * the same total share a rank (1, 1, 3).
     *
     * @param entityId  the node bill the calculation is started from
     * @param projectId the project
     */
    public static void syntheticalCalculate(String entityId, long projectId) {
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        if (null == projectObj) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7",
                "project,package,purlist,supplier,taxamount,entrystatus,rank,result",
                SrcPurListUtil.getValidPackageFilter(projectId).toArray());
        // With no rows, the handlers do not run and nothing is saved.
        if (rows.length == 0) {
            return;
        }
        String sumType = StringUtils.defaultIfBlank(projectObj.getString("managetype"), "1");
        // Ranking runs before the handlers, so the handlers see the base ranks and can adjust
        // them.
        rank(Arrays.asList(rows), sumType);

        SrcCalcContext context = new SrcCalcContext();
        context.setEntityId(entityId);
        context.setProjectId(projectId);
        context.setProjectObj(projectObj);
        context.setSumType(sumType);
        context.setAllAssessList(Arrays.asList(rows));
        ExtPluginFactory.executeExtplugin(ISrcRankCoreCalc.class.getSimpleName(), context, true);

        // Saved after the handlers, so their changes to the rows are kept.
        SaveServiceHelper.save(rows);
    }

    private static void rank(List<DynamicObject> rows, String sumType) {
        Map<Long, List<DynamicObject>> groups = rows.stream().collect(Collectors.groupingBy(row -> {
            if ("3".equals(sumType)) {
                return row.getLong("purlist.id");
            }
            if ("2".equals(sumType)) {
                return row.getLong("package.id");
            }
            // Every row falls into the single group 0 when the sum type is neither "2" nor "3".
            return 0L;
        }));
        for (List<DynamicObject> group : groups.values()) {
            Map<Long, BigDecimal> supplierTotals = new HashMap<>();
            for (DynamicObject row : group) {
                // All rows of a supplier in the group add up to its total. A null taxamount makes
                // merge throw.
                supplierTotals.merge(row.getLong("supplier.id"), row.getBigDecimal("taxamount"), BigDecimal::add);
            }
            for (DynamicObject row : group) {
                BigDecimal total = supplierTotals.get(row.getLong("supplier.id"));
                // Rank is the count of supplier totals strictly lower, plus one. Totals 100, 100
                // and 150 give 1, 1 and 3, and every row of a supplier gets its rank.
                long lower = supplierTotals.values().stream().filter(value -> value.compareTo(total) < 0).count();
                row.set("rank", (int) lower + 1);
            }
        }
    }
}
