// Replacement of the sibling module kd.scm.pds.common: multi-basedata values (rows holding "fbasedataid").
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class MultiBasedataUtils {

    private MultiBasedataUtils() {
    }

    /** Adds to the target's multi-basedata field one row per source row, referring to the same basedata. */
    public static void setMultiBasedataForObject(DynamicObject target, DynamicObjectCollection sourceRows, String field) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(field);
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetRows.addNew();
            targetRow.set("fbasedataid", sourceRow.get("fbasedataid"));
        }
    }

    /** The ids of the basedata held by the row's multi-basedata field. */
    public static Set<Long> getBasedataIdSet(DynamicObject row, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject basedataRow : row.getDynamicObjectCollection(field)) {
            long id = basedataRow.getLong("fbasedataid_id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
