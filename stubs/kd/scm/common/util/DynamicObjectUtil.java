// Replacement of the sibling module kd.scm.common: property lists, id lists and entry sequence of
// data objects.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * The select list of every field the entity's records hold, as "id,f1,f2,..."; with entries,
     * the fields of each entry as "entry.f".
     */
    public static String getSelectfields(String entity, boolean withEntries) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", null)) {
            for (String key : obj.propertyNames()) {
                Object value = obj.getRaw(key);
                if (!(value instanceof DynamicObjectCollection)) {
                    fields.add(key);
                } else if (withEntries) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        row.propertyNames().forEach(field -> fields.add(key + '.' + field));
                    }
                }
            }
        }
        return String.join(",", fields);
    }

    /** The property names of an entry's row type, collections included. */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        type.getProperties().forEach(property -> names.add(property.getName()));
        return names;
    }

    /** The header properties of the object's type (entries left out: they are copied row by row). */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
            if (!property.isCollection()) {
                names.add(property.getName());
            }
        }
        return names;
    }

    /** The object's properties; key "allProList" holds a mutable list of its header properties. */
    public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject obj) {
        Map<String, List<String>> proMap = new HashMap<>(2);
        proMap.put("allProList", getDynamicAllProperties(obj));
        return proMap;
    }

    public static List<Long> array2ListId(DynamicObject[] objs, String key) {
        List<Long> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            ids.add(obj.getLong(key));
        }
        return ids;
    }

    public static List<Long> col2ListId(DynamicObjectCollection rows, String key) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(key));
        }
        return ids;
    }

    /** Numbers the rows of the bill's entry 1..n in their order. */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            row.set("seq", seq++);
        }
    }
}
