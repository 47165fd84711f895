// Replacement of the sibling module kd.scm.pds.common: suppliers, their business partners and users.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Suppliers are bd_supplier records (bizpartner, name, taxrate). The users of a business partner
 * are bd_bizpartneruser records {bizpartner, user}. A supplier's part in a project is its
 * src_bidopensupplier records {billid = project, package, supplier, ispuragent, supplieruser
 * (multi-basedata rows with fbasedataid = user)}.
 */
public final class SupplierUtil {

    private static final String DEFAULT_SUPPLIER_TYPE = "bd_supplier";
    private static final String PARTNER_USER_ENTITY = "bd_bizpartneruser";
    private static final String PROJECT_SUPPLIER_ENTITY = "src_bidopensupplier";

    private SupplierUtil() {
    }

    /** The supplier entity of the bill: its "suppliertype" when set, else bd_supplier. */
    public static String getSupType(DynamicObject bill) {
        if (bill != null && StringUtils.isNotBlank(bill.getString("suppliertype"))) {
            return bill.getString("suppliertype");
        }
        return DEFAULT_SUPPLIER_TYPE;
    }

    /** The property of a purchase-list row that holds a supplier of this type. */
    public static String getSupProBySupType(String supType) {
        return "supplier";
    }

    /** The supplier's business partner, or null. */
    public static DynamicObject getBizPartner(Object supplierId, String supType) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supType);
        return supplier == null ? null : supplier.getDynamicObject("bizpartner");
    }

    /** A user of the business partner, or null. */
    public static Object getUserIdByBizPartner(long bizPartnerId) {
        DynamicObject row = QueryServiceHelper.queryOne(PARTNER_USER_ENTITY, "user",
            new QFilter("bizpartner", "=", bizPartnerId).toArray());
        return row == null || row.getLong("user") == 0L ? null : row.getLong("user");
    }

    /** The filter on rows whose supplier is one the current user works for. */
    public static QFilter getRegistSupFilterByCurrUserId() {
        Set<Long> partnerIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(PARTNER_USER_ENTITY, "bizpartner",
            new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())) {
            partnerIds.add(row.getLong("bizpartner"));
        }
        Set<Long> supplierIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(DEFAULT_SUPPLIER_TYPE, "id",
            new QFilter("bizpartner", "in", partnerIds).toArray())) {
            supplierIds.add(row.getLong("id"));
        }
        return new QFilter(getSupProBySupType(DEFAULT_SUPPLIER_TYPE), "in", supplierIds);
    }

    /**
     * The "packageId_supplierId" pairs recorded in the entity for the project (billid), limited to
     * the package and the supplier when these are not 0.
     */
    public static Set<String> getPackageId_SupplierIdSet(long projectId, long packageId, long supplierId, String entity) {
        QFilter filter = new QFilter("billid", "=", projectId);
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        if (supplierId != 0L) {
            filter.and("supplier", "=", supplierId);
        }
        Set<String> pairs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "package,supplier", filter.toArray())) {
            pairs.add(row.getLong("package") + "_" + row.getLong("supplier"));
        }
        return pairs;
    }

    /** Sets the bill's "ispuragent": whether the supplier takes part in the project through a purchase agent. */
    public static void setIsPurAgent(DynamicObject bill, long projectId, long supplierId) {
        boolean isPurAgent = false;
        for (DynamicObject row : getProjectSupplierRows(projectId, supplierId)) {
            isPurAgent = isPurAgent || row.getBoolean("ispuragent");
        }
        bill.set("ispuragent", isPurAgent);
    }

    /**
     * Sets the bill's "supplieruser" (multi-basedata) to the users named for the supplier in the
     * project, or, when none are named, to the users of the supplier's business partner.
     */
    public static void setSupplierUser(DynamicObject bill, long projectId, long supplierId) {
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject row : getProjectSupplierRows(projectId, supplierId)) {
            for (DynamicObject userRow : row.getDynamicObjectCollection("supplieruser")) {
                userIds.add(userRow.getLong("fbasedataid.id"));
            }
        }
        if (userIds.isEmpty()) {
            DynamicObject bizPartner = getBizPartner(supplierId, getSupType(bill));
            if (bizPartner != null) {
                for (DynamicObject row : QueryServiceHelper.query(PARTNER_USER_ENTITY, "user",
                    new QFilter("bizpartner", "=", bizPartner.getPkValue()).toArray())) {
                    userIds.add(row.getLong("user"));
                }
            }
        }
        DynamicObjectCollection users = bill.getDynamicObjectCollection("supplieruser");
        users.clear();
        for (Long userId : userIds) {
            users.addNew().set("fbasedataid", userId);
        }
    }

    private static DynamicObject[] getProjectSupplierRows(long projectId, long supplierId) {
        QFilter filter = new QFilter("billid", "=", projectId).and("supplier", "=", supplierId);
        return BusinessDataServiceHelper.load(PROJECT_SUPPLIER_ENTITY, "ispuragent,supplieruser", filter.toArray());
    }
}
