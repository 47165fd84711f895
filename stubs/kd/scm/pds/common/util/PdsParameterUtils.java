// Replacement of the sibling module kd.scm.pds.common: values read from the sourcing application's parameters.
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.scm.common.util.ParamUtil;

public final class PdsParameterUtils {

    private PdsParameterUtils() {
    }

    /**
     * The evaluation result codes that count as passing: the comma list of the application parameter
     * "orderratio" (the codes that receive an order share), ",1,2,5," when it is not set, as the
     * purchase-list decision reads it.
     */
    public static Set<String> getResultValueSet() {
        Object resultValues = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        String text = String.valueOf(null == resultValues ? ",1,2,5," : resultValues);
        return Arrays.stream(text.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
