// Stand-in for the host platform (kd.bos): a data object holding values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;

/**
 * Values are kept as they are set. A reference may be held as a DynamicObject or as its id; on an
 * object loaded from the store, a property known as a reference gives the referred record.
 * Paths: a key is first read as written; otherwise "a.b" walks references (and the first row of a
 * collection), and "x.id" / "x_id" give the id of reference x.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private boolean loaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** Marks this object as read from the store, so that its reference ids resolve to records. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Names of the properties this object holds. */
    public Set<String> propertyNames() {
        return values.keySet();
    }

    /** The value as it is held, without resolving references. */
    public Object getRaw(String key) {
        return values.get(key);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && isNumeric((String) id)) {
            return Long.parseLong(((String) id).trim());
        }
        return id;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return stored(key);
        }
        if (key.endsWith("_id") && key.length() > 3) {
            String base = key.substring(0, key.length() - 3);
            if (values.containsKey(base)) {
                return idOf(values.get(base));
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            if ("id".equals(rest) && values.containsKey(head) && !(values.get(head) instanceof DynamicObjectCollection)) {
                return idOf(values.get(head));
            }
            DynamicObject ref = refObject(head);
            return ref == null ? null : ref.get(rest);
        }
        DynamicProperty property = type.getProperty(key);
        return property != null && property.isCollection() ? getDynamicObjectCollection(key) : null;
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && key.length() > 3 && !(value instanceof DynamicObject)) {
            key = key.substring(0, key.length() - 3);
        }
        DynamicProperty property = type.learn(key);
        if (value instanceof DynamicObject) {
            property.setRefEntity(((DynamicObject) value).getDataEntityType().getName());
        } else if (value instanceof DynamicObjectCollection) {
            property.setCollection(true);
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            throw new ClassCastException("property " + key + " of " + type.getName() + " holds an object, not a string");
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && isNumeric((String) v)) {
            return new BigDecimal(((String) v).trim());
        }
        return BigDecimal.ZERO;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (!isId(v)) {
            return null;
        }
        DynamicObject ref = MemoryStore.resolve(refEntity(key), v);
        if (ref != null && loaded && values.containsKey(key)) {
            values.put(key, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = key.indexOf('.');
        if (v == null && dot > 0) {
            DynamicObject ref = refObject(key.substring(0, dot));
            return ref == null ? new DynamicObjectCollection() : ref.getDynamicObjectCollection(key.substring(dot + 1));
        }
        DynamicObjectCollection col = new DynamicObjectCollection(DynamicObjectType.entryOf(key, parent != null), this);
        type.learn(key).setCollection(true);
        values.put(key, col);
        return col;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    private Object stored(String key) {
        Object v = values.get(key);
        if (loaded && v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
            DynamicProperty property = type.getProperty(key);
            if (property != null && property.getRefEntity() != null && isId(v)) {
                DynamicObject ref = MemoryStore.resolve(property.getRefEntity(), v);
                if (ref != null) {
                    values.put(key, ref);
                    return ref;
                }
            }
        }
        return v;
    }

    private DynamicObject refObject(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) v;
            return col.isEmpty() ? null : col.get(0);
        }
        return getDynamicObject(key);
    }

    private String refEntity(String key) {
        DynamicProperty property = type.getProperty(key);
        return property == null ? null : property.getRefEntity();
    }

    private static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    static boolean isId(Object v) {
        if (v instanceof Long || v instanceof Integer) {
            return ((Number) v).longValue() != 0L;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return isNumeric(s) && s.indexOf('.') < 0 && Long.parseLong(s) != 0L;
        }
        return false;
    }

    static boolean isNumeric(String s) {
        String t = s.trim();
        if (t.isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(t);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String && isNumeric((String) v)) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }
}
