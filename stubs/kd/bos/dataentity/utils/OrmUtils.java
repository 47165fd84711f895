// Stand-in for the host platform (kd.bos): copies of data objects.
package kd.bos.dataentity.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class OrmUtils {

    private OrmUtils() {
    }

    /** A deep copy of obj with its entries; clearPk sets the ids of the copy and its rows to 0. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPk) {
        return copy(obj, obj.getParent(), clearPk);
    }

    private static DynamicObject copy(DynamicObject obj, DynamicObject parent, boolean clearPk) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        copy.setParent(parent);
        for (String key : obj.propertyNames()) {
            Object v = obj.getRaw(key);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row, copy, clearPk));
                }
                v = rowsCopy;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.set(key, v);
        }
        if (clearPk) {
            copy.set("id", 0L);
        }
        copy.setLoaded(obj.isLoaded());
        return copy;
    }
}
