// Replacement of the sibling module kd.scm.common: date formatting.
package kd.scm.common.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public final class DateUtil {

    private DateUtil() {
    }

    public static String date2str(Date date, String pattern) {
        return DateFormatUtils.format(date, pattern);
    }
}
