// Replacement of the sibling module kd.scm.pds.common: fills a supplier's quote or tender bill from its source bill.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class TndQuoteUtil {

    private TndQuoteUtil() {
    }

    /**
     * Custom fields: gives each header property of the target's type that the target has no value
     * for yet the source's value, when the source holds that property. Values already set on the
     * target, the pk and entries are left alone.
     */
    public static void copyDynamicObjectValueByTarget(DynamicObject source, DynamicObject target) {
        for (DynamicProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || property.isCollection() || target.getRaw(name) != null
                || !source.containsProperty(name)) {
                continue;
            }
            Object value = source.getRaw(name);
            if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            }
        }
    }

    /** Custom fields of a quote bill made from a negotiation bill; as {@link #copyDynamicObjectValueByTarget}. */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target) {
        copyDynamicObjectValueByTarget(source, target);
    }
}
