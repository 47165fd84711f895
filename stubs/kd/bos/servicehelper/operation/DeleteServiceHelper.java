// Stand-in for the host platform (kd.bos): deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : QueryEngine.load(entity, filters, null)) {
            ids.add(obj.getPkValue());
        }
        return MemoryStore.delete(entity, ids);
    }
}
