// Replacement of the sibling module kd.scm.common: exception text.
package kd.scm.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static String getStackTrace(Exception e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
