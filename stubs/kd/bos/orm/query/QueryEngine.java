// Stand-in for the host platform (kd.bos): reads property paths, evaluates filters and builds query
// rows on the records of the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;

public final class QueryEngine {

    private QueryEngine() {
    }

    /** All values of a path on an object: a path through a collection gives one value per row. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.trim().split("\\."), 0, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        if (!last && i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
            Object v = obj.get(seg);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.containsProperty("fbasedataid") ? idOf(row.getRaw("fbasedataid")) : row.getPkValue());
                }
            } else {
                out.add(idOf(v));
            }
            return;
        }
        Object v = obj.get(seg);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row);
                } else {
                    walk(row, segs, i + 1, out);
                }
            }
        } else if (last) {
            out.add(v);
        } else {
            walk(v instanceof DynamicObject ? (DynamicObject) v : obj.getDynamicObject(seg), segs, i + 1, out);
        }
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Whether any of the values holds against the filter value. */
    public static boolean compare(List<Object> values, String cp, Object filterValue) {
        List<Object> vs = values.isEmpty() ? Collections.singletonList(null) : values;
        for (Object v : vs) {
            if (compareOne(v, cp, filterValue)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compareOne(Object v, String cp, Object f) {
        switch (cp) {
            case "=":
                return eq(v, f);
            case "!=":
            case "<>":
                return !eq(v, f);
            case "in":
                return asList(f).stream().anyMatch(x -> eq(v, x));
            case "not in":
                return asList(f).stream().noneMatch(x -> eq(v, x));
            case ">":
                return order(v, f) > 0;
            case ">=":
                return order(v, f) >= 0;
            case "<":
                return order(v, f) < 0;
            case "<=":
                return order(v, f) <= 0;
            // Operators other than the ones listed throw here, while the platform's QCP also
            // offers others, such as like.
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private static List<Object> asList(Object f) {
        if (f instanceof Object[]) {
            return Arrays.asList((Object[]) f);
        }
        if (f instanceof Collection) {
            return new ArrayList<>((Collection<?>) f);
        }
        if (f instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) f) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(f);
    }

    private static boolean eq(Object v, Object f) {
        String cv = canonical(v);
        String cf = canonical(f);
        if (cf == null) {
            return cv == null || cv.isEmpty() || "0".equals(cv);
        }
        if (cv == null) {
            cv = isNumber(cf) ? "0" : "";
        }
        return cv.equals(cf);
    }

    private static int order(Object v, Object f) {
        if (v instanceof Date && f instanceof Date) {
            return ((Date) v).compareTo((Date) f);
        }
        String cv = canonical(v);
        String cf = canonical(f);
        if (cv == null) {
            cv = cf != null && isNumber(cf) ? "0" : "";
        }
        if (cf == null) {
            cf = isNumber(cv) ? "0" : "";
        }
        if (isNumber(cv) && isNumber(cf)) {
            return new BigDecimal(cv).compareTo(new BigDecimal(cf));
        }
        return cv.compareTo(cf);
    }

    /** One text form per value, so that numbers, numeric strings and booleans compare alike. */
    static String canonical(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            return canonical(obj.containsProperty("fbasedataid") ? idOf(obj.getRaw("fbasedataid")) : obj.getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        String s = (v instanceof LocaleString ? v.toString() : String.valueOf(v)).trim();
        if ("true".equalsIgnoreCase(s)) {
            return "1";
        }
        if ("false".equalsIgnoreCase(s)) {
            return "0";
        }
        return isNumber(s) ? new BigDecimal(s).stripTrailingZeros().toPlainString() : s;
    }

    private static boolean isNumber(String s) {
        if (s.isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        return matches(path -> values(obj, path), filters);
    }

    private static boolean matches(Function<String, List<Object>> reader, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(reader)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The full records of the entity that the filters match, ordered as asked. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.loadAll(entity)) {
            if (matches(obj, filters)) {
                result.add(obj);
            }
        }
        sort(result, orderBy, (obj, path) -> first(values(obj, path)));
        return result;
    }

    /**
     * Plain rows keyed by the select items as written (or their alias); where an item or a filter
     * passes through an entry there is one row per entry row. References give their id.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = selectItems(fields);
        List<String> paths = new ArrayList<>();
        items.forEach(item -> paths.add(item[0]));
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        List<DynamicObject> all = MemoryStore.loadAll(entity);
        String entry = entryKey(entity, paths);
        List<Object[]> contexts = new ArrayList<>();
        for (DynamicObject obj : all) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : new ArrayList<>(obj.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                rows = Collections.singletonList(null);
            }
            for (DynamicObject row : rows) {
                Function<String, List<Object>> reader = path -> read(obj, row, entry, path);
                if (matches(reader, filters)) {
                    contexts.add(new Object[] {reader});
                }
            }
        }
        sort(contexts, orderBy, (ctx, path) -> first(reader(ctx).apply(path)));
        DynamicObjectType type = DynamicObjectType.queryOf(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] ctx : contexts) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] item : items) {
                row.set(item[1], flat(first(reader(ctx).apply(item[0]))));
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Function<String, List<Object>> reader(Object[] ctx) {
        return (Function<String, List<Object>>) ctx[0];
    }

    private static List<Object> read(DynamicObject obj, DynamicObject row, String entry, String path) {
        String p = path.trim();
        if (entry != null && (p.equals(entry) || p.startsWith(entry + "."))) {
            if (row == null) {
                return Collections.singletonList(null);
            }
            return p.equals(entry) ? Collections.singletonList(row) : values(row, p.substring(entry.length() + 1));
        }
        return values(obj, p);
    }

    private static String entryKey(String entity, List<String> paths) {
        DynamicObjectType type = DynamicObjectType.of(entity);
        for (String path : paths) {
            String head = path.trim().split("\\.")[0];
            DynamicProperty property = type.getProperty(head);
            if (property != null && property.isCollection() && path.trim().contains(".")) {
                return head;
            }
        }
        return null;
    }

    private static List<String[]> selectItems(String fields) {
        List<String[]> items = new ArrayList<>();
        if (fields == null) {
            return items;
        }
        for (String field : fields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+(as\\s+)?"); // "path alias" or "path as alias"
            items.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : f});
        }
        return items;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static Object flat(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            return obj.containsProperty("fbasedataid") ? idOf(obj.getRaw("fbasedataid")) : obj.getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }

    private static <T> void sort(List<T> list, String orderBy, java.util.function.BiFunction<T, String, Object> read) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (a, b) -> compareValues(read.apply(a, words[0]), read.apply(b, words[0]));
            c = desc ? c.reversed() : c;
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        list.sort(comparator);
    }

    private static int compareValues(Object a, Object b) {
        String ca = canonical(flat(a));
        String cb = canonical(flat(b));
        if (ca == null || cb == null) {
            return ca == null ? (cb == null ? 0 : -1) : 1;
        }
        if (isNumber(ca) && isNumber(cb)) {
            return new BigDecimal(ca).compareTo(new BigDecimal(cb));
        }
        return ca.compareTo(cb);
    }

}
