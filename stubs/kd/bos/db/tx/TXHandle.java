// Stand-in for the host platform (kd.bos): a transaction; marked for rollback, it returns the store
// to where it began when it closes.
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object[] begin = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // The rollback restores the whole store, so it also undoes other handles' changes made
        // since this one began.
        if (rollback) {
            MemoryStore.restore(begin);
        }
    }
}
