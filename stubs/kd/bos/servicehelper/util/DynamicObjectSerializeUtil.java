// Stand-in for the host platform (kd.bos): data objects to text and back (JSON, by Jackson), as a
// form keeps them in its page cache.
package kd.bos.servicehelper.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public final class DynamicObjectSerializeUtil {

    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Object obj : objs) {
            records.add(MemoryStore.toRecord((DynamicObject) obj));
        }
        try {
            return JSON.writeValueAsString(records);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object[] deserialize(String text, DynamicObjectType type) {
        try {
            List<Map<String, Object>> records = JSON.readValue(text, List.class);
            Object[] objs = new Object[records.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = MemoryStore.fromRecord(type, records.get(i));
            }
            return objs;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
