// Replacement of the sibling module kd.scm.pds.common: reading the fields shown by a form container.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** The keys of the fields the grid shows, in column order, in a list the caller may change. */
    public static List<String> getContainerProperties(EntryGrid entryGrid) {
        List<String> properties = new ArrayList<>();
        for (Control item : entryGrid.getItems()) {
            properties.add(item.getKey());
        }
        return properties;
    }
}
