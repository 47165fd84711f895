// Replacement of the sibling module kd.scm.pds.common: configured default values of bill fields.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Defaults are pds_defaultconfig records: number, billentity (the bill entity they configure) and
 * entryentity rows [fieldid, defaultvalue].
 */
public final class PdsDefaultConfigUtil {

    private PdsDefaultConfigUtil() {
    }

    /**
     * The default value configured for {@code field} of the bill entity (or of the form it is shown
     * in), or {@code defaultValue} when none is configured.
     */
    public static Object getDefaultValue(DynamicObject bill, String billEntity, String formId, String field, String defaultValue) {
        QFilter filter = new QFilter("billentity", "in", new String[] {billEntity, formId})
                .and("entryentity.fieldid", "=", field);
        DynamicObject row = QueryServiceHelper.queryOne("pds_defaultconfig", "entryentity.defaultvalue", filter.toArray());
        Object value = row == null ? null : row.get("entryentity.defaultvalue");
        return value == null ? defaultValue : value;
    }
}
