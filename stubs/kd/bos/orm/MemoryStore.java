// Stand-in for the host platform (kd.bos): the one in-memory store that plays the platform's database.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * Every saved record: entity name -> id -> record. A record holds plain values, the id of each
 * reference, and its entry rows as lists of records. Saves store copies; loads return fresh copies.
 * An entity named in shared-rows.properties shares the row of another entity with the same id: it
 * sees (and writes) that row's header and entries, and keeps the entries the other row lacks as its own.
 * src_purlistf7 keeps no rows of its own: it is the flat view of the "entryentity" rows of the
 * purchase-list component records (the keys TemplateUtil.getPurListCompKeySet() names), one row per
 * entry row with that row's fields, id = entryid = the row's id, billid = the component record's id
 * and compkey = the component key; saving a row of it writes its fields into that entry row.
 */
public final class MemoryStore {

    private static final AtomicLong SEQUENCE = new AtomicLong(100_000_000_000L);
    private static final Map<String, String> SHARED_ROWS = loadSharedRows();
    private static final String FLAT_VIEW = "src_purlistf7";
    private static final String FLAT_ENTRY = "entryentity";
    /** The keys of a flat row that tell where its entry row stands. */
    private static final Set<String> FLAT_KEYS = Set.of("entryid", "billid", "compkey");

    private static Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    /** id -> entity of the first record saved with that id. */
    private static Map<Long, String> recordIndex = new LinkedHashMap<>();
    /** entry row id -> {entity, record id}. */
    private static Map<Long, Object[]> rowIndex = new LinkedHashMap<>();

    private MemoryStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Empties the store (a new database). */
    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
        recordIndex = new LinkedHashMap<>();
        rowIndex = new LinkedHashMap<>();
    }

    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (FLAT_VIEW.equals(entity)) {
            saveFlatRow(obj);
            return;
        }
        if (toLong(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        assignRowIds(obj);
        long id = toLong(obj.getPkValue());
        Map<String, Object> record = toRecord(obj);
        String base = SHARED_ROWS.get(entity);
        Map<String, Object> baseRecord = base == null ? null : table(base).get(id);
        Map<String, Object> own = table(entity).computeIfAbsent(id, k -> new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : record.entrySet()) {
            boolean shared = baseRecord != null && (!(e.getValue() instanceof List) || baseRecord.containsKey(e.getKey()));
            if (shared) {
                baseRecord.put(e.getKey(), e.getValue());
            }
            if (!shared || "id".equals(e.getKey())) {
                own.put(e.getKey(), e.getValue());
            }
        }
        recordIndex.putIfAbsent(id, entity);
        indexRows(entity, id, record);
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        long id = toLong(pk);
        if (id == 0L) {
            return null;
        }
        if (FLAT_VIEW.equals(entity)) {
            Object[] at = purlistRow(id);
            return at == null ? null : fromRecord(DynamicObjectType.of(entity), flatRecord(at), null, 0);
        }
        Map<String, Object> own = table(entity).get(id);
        String base = SHARED_ROWS.get(entity);
        Map<String, Object> baseRecord = base == null ? null : table(base).get(id);
        if (own == null && baseRecord == null) {
            return null;
        }
        Map<String, Object> merged = new LinkedHashMap<>();
        if (baseRecord != null) {
            merged.putAll(baseRecord);
        }
        if (own != null) {
            for (Map.Entry<String, Object> e : own.entrySet()) {
                if (!merged.containsKey(e.getKey())) {
                    merged.put(e.getKey(), e.getValue());
                }
            }
        }
        return fromRecord(DynamicObjectType.of(entity), merged, null, 0);
    }

    /** Every record of the entity (and of the rows it shares), in the order they were first saved. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        if (FLAT_VIEW.equals(entity)) {
            List<DynamicObject> rows = new ArrayList<>();
            purlistRows().forEach(at -> rows.add(fromRecord(DynamicObjectType.of(entity), flatRecord(at), null, 0)));
            return rows;
        }
        Set<Long> ids = new LinkedHashSet<>();
        String base = SHARED_ROWS.get(entity);
        if (base != null) {
            ids.addAll(table(base).keySet());
        }
        ids.addAll(table(entity).keySet());
        List<DynamicObject> all = new ArrayList<>(ids.size());
        for (Long id : ids) {
            all.add(load(entity, id));
        }
        return all;
    }

    /** The record (or entry row) that a reference id points at, preferring the given entity. */
    public static synchronized DynamicObject resolve(String entity, Object pk) {
        long id = toLong(pk);
        if (id == 0L) {
            return null;
        }
        if (entity != null) {
            DynamicObject obj = load(entity, id);
            if (obj != null) {
                return obj;
            }
        }
        String owner = recordIndex.get(id);
        if (owner != null) {
            return load(owner, id);
        }
        Object[] at = rowIndex.get(id);
        if (at != null) {
            DynamicObject record = load((String) at[0], at[1]);
            return record == null ? null : findRow(record, id);
        }
        return null;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return load(entity, pk) != null;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        int count = 0;
        for (Object pk : pks) {
            long id = toLong(pk);
            if (table(entity).remove(id) != null) {
                count++;
                if (entity.equals(recordIndex.get(id))) {
                    recordIndex.remove(id);
                }
            }
        }
        return count;
    }

    /** A copy of the whole store, for a transaction to return to. */
    public static synchronized Object[] snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        tables.forEach((entity, records) -> {
            Map<Long, Map<String, Object>> t = new LinkedHashMap<>();
            records.forEach((id, record) -> t.put(id, copyRecord(record)));
            copy.put(entity, t);
        });
        return new Object[] {copy, new LinkedHashMap<>(recordIndex), new LinkedHashMap<>(rowIndex)};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object[] snapshot) {
        tables = (Map<String, Map<Long, Map<String, Object>>>) snapshot[0];
        recordIndex = (Map<Long, String>) snapshot[1];
        rowIndex = (Map<Long, Object[]>) snapshot[2];
    }

    /** Entity names that have records, for a statement that names a table. */
    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(tables.keySet());
    }

    public static long toLong(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return toLong(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof String) {
            try {
                return Long.parseLong(((String) pk).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Each entry row of the purchase-list component records, as {component key, component record, row}. */
    @SuppressWarnings("unchecked")
    private static List<Object[]> purlistRows() {
        List<Object[]> rows = new ArrayList<>();
        for (String compKey : TemplateUtil.getPurListCompKeySet()) {
            for (Map<String, Object> comp : tables.getOrDefault(compKey, Map.of()).values()) {
                for (Map<String, Object> row : (List<Map<String, Object>>) comp.getOrDefault(FLAT_ENTRY, List.of())) {
                    rows.add(new Object[] {compKey, comp, row});
                }
            }
        }
        return rows;
    }

    /** The purchase-list component row with the id, as purlistRows() gives it, or null. */
    @SuppressWarnings("unchecked")
    private static Object[] purlistRow(long id) {
        return purlistRows().stream().filter(at -> toLong(((Map<String, Object>) at[2]).get("id")) == id).findFirst().orElse(null);
    }

    /** The flat view's row of a purchase-list component row: a copy of its fields with where it stands. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> flatRecord(Object[] at) {
        Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) at[2]);
        record.put("entryid", record.get("id"));
        record.put("billid", ((Map<String, Object>) at[1]).get("id"));
        record.put("compkey", at[0]);
        return record;
    }

    /** Writes a flat row's fields into the component row it stands for. */
    @SuppressWarnings("unchecked")
    private static void saveFlatRow(DynamicObject obj) {
        Object[] at = purlistRow(toLong(obj.getPkValue()));
        if (at == null) {
            throw new IllegalStateException(FLAT_VIEW + " keeps no rows of its own: no purchase-list component row " + obj.getPkValue());
        }
        Map<String, Object> record = toRecord(obj);
        record.keySet().removeAll(FLAT_KEYS);
        ((Map<String, Object>) at[2]).putAll(record);
    }

    private static void assignRowIds(DynamicObject obj) {
        for (String key : new ArrayList<>(obj.propertyNames())) {
            Object v = obj.getRaw(key);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (toLong(row.getPkValue()) == 0L) {
                        row.set("id", nextId());
                    }
                    if (!row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignRowIds(row);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void indexRows(String entity, long recordId, Map<String, Object> record) {
        for (Object v : record.values()) {
            if (v instanceof List) {
                for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                    rowIndex.putIfAbsent(toLong(row.get("id")), new Object[] {entity, recordId});
                    indexRows(entity, recordId, row);
                }
            }
        }
    }

    private static DynamicObject findRow(DynamicObject obj, long id) {
        for (String key : obj.propertyNames()) {
            Object v = obj.getRaw(key);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (toLong(row.getPkValue()) == id) {
                        return row;
                    }
                    DynamicObject found = findRow(row, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** The record form of an object: plain values, reference ids, entry rows as lists of records. */
    public static Map<String, Object> toRecord(DynamicObject obj) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (String key : obj.propertyNames()) {
            Object v = obj.getRaw(key);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toRecord(row));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            record.put(key, v);
        }
        return record;
    }

    /** An object of the type read from a record, as if loaded. */
    public static DynamicObject fromRecord(DynamicObjectType type, Map<String, Object> record) {
        return fromRecord(type, record, null, 0);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRecord(DynamicObjectType type, Map<String, Object> record, DynamicObject parent, int depth) {
        DynamicObject obj = new DynamicObject(type);
        obj.setParent(parent);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.entryOf(e.getKey(), depth > 0), obj);
                for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                    rows.add(fromRecord(rows.getDynamicObjectType(), row, obj, depth + 1));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            obj.set(e.getKey(), v);
        }
        obj.setLoaded(true);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyRecord(Map<String, Object> record) {
        Map<String, Object> copy = new LinkedHashMap<>();
        record.forEach((k, v) -> {
            if (v instanceof List) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                    rows.add(copyRecord(row));
                }
                v = rows;
            }
            copy.put(k, v);
        });
        return copy;
    }

    private static Map<String, String> loadSharedRows() {
        Map<String, String> links = new LinkedHashMap<>();
        try (InputStream in = MemoryStore.class.getResourceAsStream("shared-rows.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                p.stringPropertyNames().forEach(k -> links.put(k, p.getProperty(k).trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return links;
    }
}
