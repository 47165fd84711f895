// Replacement of the sibling module kd.scm.pds.common: a supplier's contact person.
package kd.scm.pds.common.suplinkman;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PdsLinkManFacade {

    private PdsLinkManFacade() {
    }

    /** The contact of the supplier's record: "linkman" and "phone" ("" when not set). */
    public static Map<String, String> getSupplierLinkMan(DynamicObject supplier) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(),
                supplier.getDataEntityType().getName());
        if (record == null) {
            record = supplier;
        }
        Map<String, String> linkMan = new HashMap<>(2);
        linkMan.put("linkman", record.getString("linkman"));
        linkMan.put("phone", record.getString("phone"));
        return linkMan;
    }
}
