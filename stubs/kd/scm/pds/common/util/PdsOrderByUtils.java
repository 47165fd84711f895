// Replacement of the sibling module kd.scm.pds.common: configured sort orders of queries.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Sort orders are pds_orderby records: number (the key) and orderby (the ORDER BY text, e.g. "seq asc"). */
public final class PdsOrderByUtils {

    private PdsOrderByUtils() {
    }

    /** The ORDER BY text configured under {@code key}; empty (no order) when none is configured. */
    public static String getOrderByString(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("pds_orderby", "orderby", new QFilter("number", "=", key).toArray());
        return row == null ? "" : row.getString("orderby");
    }
}
