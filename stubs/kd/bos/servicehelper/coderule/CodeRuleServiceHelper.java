// Stand-in for the host platform (kd.bos): code rules, as one number counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * The entity's configured code rule, obj and orgId are all ignored here, unlike the platform.
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        long next = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return entity.toUpperCase() + "-" + String.format("%06d", next);
    }
}
