// Stand-in for the host platform (kd.bos): saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores a copy of each object; an object or entry row with id 0 gets a new id first. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }
}
