// Replacement of the sibling module kd.scm.common: primary key of a data object as a long.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class SrmCommonUtil {

    private SrmCommonUtil() {
    }

    /** The object's primary key, 0 for no object. */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }
}
