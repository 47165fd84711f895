// Replacement of the sibling module kd.scm.pds.common: an in-process pool of objects by key.
package kd.scm.pds.common.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PdsObjectPools {

    private static final Map<String, Object> POOL = new ConcurrentHashMap<>();

    private PdsObjectPools() {
    }

    /** The object kept under the key, or null. */
    public static Object getInstance(String key) {
        return POOL.get(key);
    }

    public static void putInstance(String key, Object obj) {
        POOL.put(key, obj);
    }

    public static void removeInstance(String key) {
        POOL.remove(key);
    }
}
