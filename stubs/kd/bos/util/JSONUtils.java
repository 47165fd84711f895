// Stand-in for the host platform (kd.bos): JSON text, handed on to Jackson.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtils {

    private static final ObjectMapper JSON = new ObjectMapper();

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return JSON.writeValueAsString(value);
    }

    public static <T> T cast(String text, Class<T> type) throws IOException {
        return JSON.readValue(text, type);
    }
}
