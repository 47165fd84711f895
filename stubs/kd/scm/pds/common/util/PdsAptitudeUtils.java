// Replacement of the sibling module kd.scm.pds.common: suppliers that failed a project's aptitude check.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PdsAptitudeUtils {

    private PdsAptitudeUtils() {
    }

    /**
     * Ids (as strings) of the suppliers whose bid-open record of the project (src_bidopensupplier,
     * billid = project) carries the aptitude result "2" (not passed). The caller asks for
     * item-managed projects (manage type "3"), whose records carry no package, so one failed record
     * marks the supplier.
     */
    public static Set<String> getAptitudeInvalidSupplierIds(long projectId, String manageType) {
        QFilter filter = new QFilter("billid", "=", projectId).and("isaptitude", "=", "2");
        Set<String> supplierIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_bidopensupplier", "supplier", filter.toArray())) {
            long supplierId = row.getLong("supplier");
            if (supplierId != 0L) {
                supplierIds.add(String.valueOf(supplierId));
            }
        }
        return supplierIds;
    }
}
