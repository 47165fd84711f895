// Replacement of the sibling module kd.scm.pds.common: dates used by sourcing bills.
package kd.scm.pds.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class SrcDateUtils {

    private SrcDateUtils() {
    }

    /** The latest date a bill holds (9999-12-31 23:59:59, local time): a deadline that never comes. */
    public static Date getMaxDate() {
        return Date.from(LocalDateTime.of(9999, 12, 31, 23, 59, 59).atZone(ZoneId.systemDefault()).toInstant());
    }
}
