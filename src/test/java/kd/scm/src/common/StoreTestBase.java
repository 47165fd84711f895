package kd.scm.src.common;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Each test starts on an empty store with user USER current; helpers seed records as the host would. */
public abstract class StoreTestBase {

    protected static final long USER = 1001L;

    @BeforeEach
    void resetStore() {
        // Cleared so that records from one test never reach the next.
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(0L);
        RequestContext.get().setUserType("1");
    }

    /** A new record of the entity with the given property/value pairs (not saved). */
    protected static DynamicObject record(String entity, Object... values) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    protected static DynamicObject fill(DynamicObject obj, Object... values) {
        // Values alternate property name and value. An odd count throws on the last name, and a
        // name that is not a String throws ClassCastException.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** A new row of the object's entry with the given values. */
    protected static DynamicObject row(DynamicObject obj, String entry, Object... values) {
        // The row lives only in the owner's entry and is stored when the owner is saved.
        return fill(obj.getDynamicObjectCollection(entry).addNew(), values);
    }

    /** A new component record of the bill (not saved); purchase-list rows are the rows of its "entryentity". */
    protected static DynamicObject componentOf(String compKey, String parentEntity, Object parentId) {
        // parentid holds the parent's id as a string.
        return record(compKey, "parentid", String.valueOf(parentId), "entitykey", compKey, "pentitykey", parentEntity);
    }

    protected static DynamicObject save(DynamicObject obj) {
        // Returns the same object so that saving can be chained.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    protected static DynamicObject saved(String entity, Object... values) {
        return save(record(entity, values));
    }

    protected static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
