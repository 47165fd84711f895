// Stand-in for the host platform (kd.bos): hands out ids from the store's one sequence.
package kd.bos.orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return MemoryStore.nextId();
    }
}
