// Replacement of the sibling module kd.scm.pds.common: extension parameters held on a record.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A record (for example a pds_flowconfig flow) keeps its extension parameters as rows of its entry
 * "extparamentry": [paramkey, paramvalue].
 */
public final class ExtParameterUtils {

    private ExtParameterUtils() {
    }

    /**
     * The value of parameter {@code key} on record {@code id} of {@code entity}, or {@code defaultValue}
     * when the record holds no such parameter. {@code billId} is the bill asking (the record's
     * parameters are the same for every bill).
     */
    public static Object getExtParameterValueById(String entity, long id, String key, Object defaultValue, long billId) {
        QFilter filter = new QFilter("id", "=", id).and("extparamentry.paramkey", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne(entity, "extparamentry.paramvalue", filter.toArray());
        Object value = row == null ? null : row.get("extparamentry.paramvalue");
        return value == null ? defaultValue : value;
    }

    /** The value as a boolean, read as PdsCommonUtils.object2Boolean reads it. */
    public static boolean convertToBoolen(Object value) {
        return PdsCommonUtils.object2Boolean(value);
    }
}
