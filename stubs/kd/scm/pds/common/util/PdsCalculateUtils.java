// Replacement of the sibling module kd.scm.pds.common: quantities rounded to their unit of measure.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public final class PdsCalculateUtils {

    private PdsCalculateUtils() {
    }

    /**
     * The value at the unit's "precision" (decimal places), rounded by the unit's "precisionaccount":
     * "2" cuts off, "3" rounds up, anything else rounds half up. Without a unit the value is kept.
     */
    public static BigDecimal setScaleByUnit(DynamicObject unit, BigDecimal value) {
        if (unit == null || value == null) {
            return value;
        }
        return value.setScale(unit.getInt("precision"), roundingOf(unit.getString("precisionaccount")));
    }

    private static RoundingMode roundingOf(String precisionAccount) {
        switch (precisionAccount) {
            case "2":
                return RoundingMode.DOWN;
            case "3":
                return RoundingMode.UP;
            default:
                return RoundingMode.HALF_UP;
        }
    }
}
