// Replacement of the sibling module kd.scm.pds.common: reads the field settings of a template's components.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The field settings sit in the bill's template (pds_tplconfig): each "compentry" row (bizobject =
 * component key) has "fieldentry" rows {entrykey, fieldkey, isclearup, isedit}.
 */
public final class PdsCompConfigUtil {

    private PdsCompConfigUtil() {
    }

    /** The fields of the component's entry whose flag has the given value, as a new list. */
    public static List<String> getPros(DynamicObject bill, String compKey, String entryKey, String flagField,
        boolean flagValue) {
        List<String> fields = new ArrayList<>();
        DynamicObject template = bill.getDynamicObject("template");
        if (template == null) {
            return fields;
        }
        for (DynamicObject compRow : template.getDynamicObjectCollection("compentry")) {
            if (!compKey.equals(compRow.getString("bizobject"))) {
                continue;
            }
            for (DynamicObject fieldRow : compRow.getDynamicObjectCollection("fieldentry")) {
                if (entryKey.equals(fieldRow.getString("entrykey")) && fieldRow.getBoolean(flagField) == flagValue) {
                    fields.add(fieldRow.getString("fieldkey"));
                }
            }
        }
        return fields;
    }

    /** The editable fields of the component's entry. */
    public static List<String> getEditablePros(DynamicObject bill, String compKey, String entryKey) {
        return getPros(bill, compKey, entryKey, "isedit", true);
    }
}
