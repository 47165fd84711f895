// Replacement of the sibling module kd.scm.pds.common: sourcing flow types (pds_flowconfig).
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SrcTypeUtil {

    private SrcTypeUtil() {
    }

    /** A fresh copy of the flow type, with its entrynode rows and their subentrynode rows; null if absent. */
    public static DynamicObject getSrcTypeObjById(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "pds_flowconfig");
    }

    /**
     * The template (pds_tplconfig) the flow type sets for bills of {@code billEntity}: that of the
     * first node row whose bizobject (or sub row whose subbizobject) is the entity; null when none.
     */
    public static DynamicObject getTemplateBySrcType(Object srcTypeId, String billEntity) {
        DynamicObject flow = getSrcTypeObjById(srcTypeId);
        if (flow == null) {
            return null;
        }
        for (DynamicObject nodeRow : flow.getDynamicObjectCollection("entrynode")) {
            if (billEntity.equals(nodeRow.getString("bizobject"))) {
                return BusinessDataServiceHelper.loadSingle(nodeRow.getLong("template.id"), "pds_tplconfig");
            }
            for (DynamicObject subNodeRow : nodeRow.getDynamicObjectCollection("subentrynode")) {
                if (billEntity.equals(subNodeRow.getString("subbizobject"))) {
                    return BusinessDataServiceHelper.loadSingle(subNodeRow.getLong("subtemplate.id"), "pds_tplconfig");
                }
            }
        }
        return null;
    }
}
