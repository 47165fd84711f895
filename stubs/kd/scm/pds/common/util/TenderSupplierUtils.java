// Replacement of the sibling module kd.scm.pds.common: the suppliers' participation scope in a project.
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TenderSupplierUtils {

    private TenderSupplierUtils() {
    }

    /**
     * The purchase-list row ids the supplier is invited to in the project, grouped by
     * {@link PdsCommonUtils#getSup_Pkg_Key} (by package when isByPackage). The entity's records
     * hold project, supplier, package and purlist (the row id). Empty when nothing is recorded.
     */
    public static Map<String, Set<Long>> getSupplier_PurlistIdSet(String entity, long projectId, long supplierId,
        boolean isByPackage) {
        QFilter filter = new QFilter("project", "=", projectId).and("supplier", "=", supplierId);
        Map<String, Set<Long>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entity, "supplier,package,purlist", filter.toArray())) {
            String key = PdsCommonUtils.getSup_Pkg_Key(row, isByPackage, supplierId, 0L);
            result.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(row.getLong("purlist"));
        }
        return result;
    }
}
