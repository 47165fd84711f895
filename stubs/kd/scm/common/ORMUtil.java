// Replacement of the sibling module kd.scm.common: primary keys for new data objects.
package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public final class ORMUtil {

    private ORMUtil() {
    }

    /** Gives a new object its primary key before the save, from the store's id sequence. */
    public static void setPrimaryKey(DynamicObject obj) {
        obj.set("id", ORM.create().genLongId(obj.getDataEntityType().getName()));
    }
}
