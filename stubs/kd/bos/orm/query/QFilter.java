// Stand-in for the host platform (kd.bos): a filter on a property path, joined with others by and/or,
// evaluated on the records of the in-memory store.
package kd.bos.orm.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;

public class QFilter {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String property;
    private final String cp;
    private final Object value;
    /** Joined filters in order: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the filter holds, reading each property path's values (one or many) through reader. */
    public boolean test(Function<String, List<Object>> reader) {
        // The filter is evaluated here against in-memory records, and joined filters fold left to
        // right without precedence, whereas the platform turns a QFilter into a database query.
        boolean result = QueryEngine.compare(reader.apply(property), cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Every property path the filter reads. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).getProperties());
        }
        return all;
    }

    public String toSerializedString() {
        try {
            return JSON.writeValueAsString(toMap());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(JSON.readValue(text, Map.class));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        List<Object> joined = new ArrayList<>();
        for (Object[] nest : nests) {
            joined.add(Arrays.asList(nest[0], ((QFilter) nest[1]).toMap()));
        }
        map.put("nests", joined);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
        for (Object nest : (List<Object>) map.get("nests")) {
            List<Object> pair = (List<Object>) nest;
            filter.nests.add(new Object[] {pair.get(0), fromMap((Map<String, Object>) pair.get(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        sb.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
