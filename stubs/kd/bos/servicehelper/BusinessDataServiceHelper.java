// Stand-in for the host platform (kd.bos): loads whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DynamicObjectType.of(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    /**
     * The selectFields argument is ignored and the whole record is returned, whereas the platform
     * loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return MemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = QueryEngine.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * This reads the store directly, so no cache is involved.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return MemoryStore.load(entity, pk);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryEngine.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The records of the given ids that exist, once each, in the order of the ids. */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            ids.add(MemoryStore.toLong(pk));
        }
        List<DynamicObject> found = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject obj = MemoryStore.load(type.getName(), id);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
