// Replacement of the sibling module kd.scm.pds.common: the suppliers' fee payments of a project,
// kept as "pds_feepayment" records {project, supplier, paystatus ("A" unpaid),
// creator, createtime}.
package kd.scm.pds.common.feemanage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class FeeManageUtils {

    private FeeManageUtils() {
    }

    /**
     * Gives each supplier that has a quote or tender bill of the project a payment entry, unless it
     * has one already.
     */
    public static void createPaymentEntry(long projectId) {
        QFilter projectFilter = new QFilter("project", "=", projectId);
        Set<Long> supplierIds = new LinkedHashSet<>();
        for (String billEntity : new String[] {"tnd_quotebill", "tnd_tenderbill"}) {
            QueryServiceHelper.query(billEntity, "supplier", projectFilter.toArray())
                    .forEach(row -> supplierIds.add(row.getLong("supplier")));
        }
        supplierIds.remove(0L);
        QueryServiceHelper.query("pds_feepayment", "supplier", projectFilter.toArray())
                .forEach(row -> supplierIds.remove(row.getLong("supplier")));
        List<DynamicObject> payments = new ArrayList<>(supplierIds.size());
        for (Long supplierId : supplierIds) {
            DynamicObject payment = BusinessDataServiceHelper.newDynamicObject("pds_feepayment");
            payment.set("project", projectId);
            payment.set("supplier", supplierId);
            payment.set("paystatus", "A");
            payment.set("creator", RequestContext.get().getCurrUserId());
            payment.set("createtime", TimeServiceHelper.now());
            payments.add(payment);
        }
        SaveServiceHelper.save(payments.toArray(new DynamicObject[0]));
    }
}
