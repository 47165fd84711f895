// Replacement of the sibling module kd.scm.common: application parameters, held in the store as
// "scm_appparam" records {app, key, value}; the value is kept as set (a Boolean, a String, a Map...).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ParamUtil {

    private ParamUtil() {
    }

    /** The value of the application's parameter, or null when it is not set. */
    public static Object getParamObj(String appId, String key) {
        QFilter filter = new QFilter("app", "=", appId).and("key", "=", key);
        DynamicObject param = BusinessDataServiceHelper.loadSingle("scm_appparam", "value", filter.toArray());
        return param == null ? null : param.get("value");
    }
}
