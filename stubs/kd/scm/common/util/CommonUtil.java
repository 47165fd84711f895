// Replacement of the sibling module kd.scm.common: string and bill-number helpers.
package kd.scm.common.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

public final class CommonUtil {

    private CommonUtil() {
    }

    /** The parts of str between the separators, e.g. "1001_2001" with "_" gives {"1001", "2001"}. */
    public static Object[] str2objs(String str, String separator) {
        return StringUtils.splitByWholeSeparatorPreserveAllTokens(str, separator);
    }

    /** A bill number made of the current time to the millisecond, for a bill whose code rule gives none. */
    public static String getBillnoByDate(DynamicObject bill) {
        return DateFormatUtils.format(TimeServiceHelper.now(), "yyyyMMddHHmmssSSS");
    }
}
