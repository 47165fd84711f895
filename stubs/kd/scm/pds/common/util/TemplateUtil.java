// Replacement of the sibling module kd.scm.pds.common: finds, lists and creates a bill's component records.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The component model: a component is a record of the entity named by its component key, linked to
 * its bill by parentid (the bill's pk as a String), entitykey (the component key) and pentitykey
 * (the bill's entity name). The bill lists its components in its "tplentry" rows (tmp_template,
 * tmp_component, tmp_bizobject = component key). A template is a pds_tplconfig record whose
 * "compentry" rows name its components (bizobject = component key, component).
 */
public final class TemplateUtil {

    /** The component keys of the purchase list. */
    private static final List<String> PURLIST_COMP_KEYS =
        Arrays.asList("src_purlistcomptpl", "src_purlistbizitem", "src_purlist_item");

    private TemplateUtil() {
    }

    /** A new, mutable set of the purchase-list component keys. */
    public static Set<String> getPurListCompKeySet() {
        return new LinkedHashSet<>(PURLIST_COMP_KEYS);
    }

    /** The component keys the bill lists in its tplentry, distinct and in row order. */
    public static List<String> getCompKeyListByTplEntry(DynamicObject bill) {
        Set<String> keys = new LinkedHashSet<>();
        if (bill != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection("tplentry")) {
                String key = row.getString("tmp_bizobject");
                if (StringUtils.isNotBlank(key)) {
                    keys.add(key);
                }
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * The component keys on the given template (the bill's own template is not read), the merged
     * purchase-list components included; onlyPurList true keeps those only. No template gives an
     * empty list.
     */
    public static List<String> getCompKeyListByTplEntry(DynamicObject bill, DynamicObject template, boolean onlyPurList) {
        List<String> keys = getTemplateCompKeys(template);
        if (onlyPurList) {
            keys.retainAll(getPurListCompKeySet());
        }
        return keys;
    }

    /** Every component key of the bill's template. */
    public static List<String> getCompKeyList(DynamicObject bill) {
        return getTemplateCompKeys(bill == null ? null : bill.getDynamicObject("template"));
    }

    /** The full component record of the bill for the key (parentid, entitykey and pentitykey match), or null. */
    public static DynamicObject getCompData(DynamicObject parent, String compKey) {
        return getComponentData(parent.getPkValue(), parent.getDataEntityType().getName(), compKey);
    }

    /** The ids of the component records of the bill's tplentry components. */
    public static List<Long> getCompIdList(DynamicObject bill) {
        List<Long> ids = new ArrayList<>();
        String parentEntity = bill.getDataEntityType().getName();
        for (String compKey : getCompKeyListByTplEntry(bill)) {
            QFilter filter = getComponentQfilter(bill.getPkValue(), parentEntity, compKey);
            for (DynamicObject row : QueryServiceHelper.query(compKey, "id", filter.toArray())) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The full component record of the bill id for the key, whatever the parent entity, or null. */
    public static DynamicObject getComponentData(String billId, String compKey) {
        return loadComponent(compKey, getComponentQfilter(billId, compKey));
    }

    /** The full component record of the bill id of the parent entity for the key, or null. */
    public static DynamicObject getComponentData(Object billId, String parentEntity, String compKey) {
        return loadComponent(compKey, getComponentQfilter(billId, parentEntity, compKey));
    }

    /** The filter on a component record of the bill id for the key. */
    public static QFilter getComponentQfilter(String billId, String compKey) {
        return new QFilter("parentid", "=", billId).and("entitykey", "=", compKey);
    }

    /** The filter on a component record of the bill id of the parent entity for the key. */
    public static QFilter getComponentQfilter(Object billId, String parentEntity, String compKey) {
        return getComponentQfilter(String.valueOf(billId), compKey).and("pentitykey", "=", parentEntity);
    }

    /** Copies every tplentry row of src into target. */
    public static void createTplEntryData(DynamicObject src, DynamicObject target) {
        addTplEntryRows(src, target, null, false);
    }

    /** Appends src's tplentry rows to target's; onlyPurList true takes the purchase-list components only. */
    public static void createTplEntryData(DynamicObject src, DynamicObject target, boolean onlyPurList) {
        addTplEntryRows(src, target, null, onlyPurList);
    }

    /**
     * Adds target tplentry rows for the given keys, taken from src's tplentry or else from target's
     * template; onlyPurList true takes the purchase-list components only.
     */
    public static void createTplEntryData(DynamicObject src, DynamicObject target, Set<String> compKeys, boolean onlyPurList) {
        addTplEntryRows(src, target, compKeys, onlyPurList);
    }

    /** As {@link #createTplEntryData(DynamicObject, DynamicObject, Set, boolean)}, the flag first. */
    public static void createTplEntryData(DynamicObject src, DynamicObject target, boolean onlyPurList, Set<String> compKeys) {
        addTplEntryRows(src, target, compKeys, onlyPurList);
    }

    /** Adds target tplentry rows for the selected keys; true when a row was added. */
    public static boolean createNegTplEntryData(DynamicObject src, DynamicObject target, Set<String> compKeys, boolean onlyPurList) {
        return addTplEntryRows(src, target, compKeys, onlyPurList);
    }

    /**
     * Adds to target.tplentry a row for each key (all of src's when keys is null) that target does
     * not list yet: src's row for the key, else one built from target's template.
     */
    private static boolean addTplEntryRows(DynamicObject src, DynamicObject target, Set<String> compKeys, boolean onlyPurList) {
        Set<String> purListKeys = getPurListCompKeySet();
        Set<String> present = new LinkedHashSet<>(getCompKeyListByTplEntry(target));
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection("tplentry");
        boolean added = false;
        List<DynamicObject> candidates = new ArrayList<>();
        if (src != null) {
            candidates.addAll(src.getDynamicObjectCollection("tplentry"));
        }
        DynamicObject template = target.getDynamicObject("template");
        if (compKeys != null && template != null) {
            for (DynamicObject compRow : template.getDynamicObjectCollection("compentry")) {
                DynamicObject row = new DynamicObject(targetRows.getDynamicObjectType());
                row.set("tmp_template", template.getPkValue());
                row.set("tmp_component", compRow.get("component_id"));
                row.set("tmp_bizobject", compRow.getString("bizobject"));
                candidates.add(row);
            }
        }
        for (DynamicObject candidate : candidates) {
            String key = candidate.getString("tmp_bizobject");
            if (StringUtils.isBlank(key) || present.contains(key)
                || (compKeys != null && !compKeys.contains(key))
                || (onlyPurList && !purListKeys.contains(key))) {
                continue;
            }
            DynamicObject row = targetRows.addNew();
            row.set("tmp_template", candidate.get("tmp_template_id"));
            row.set("tmp_component", candidate.get("tmp_component_id"));
            row.set("tmp_bizobject", key);
            present.add(key);
            added = true;
        }
        return added;
    }

    private static DynamicObject loadComponent(String compKey, QFilter filter) {
        DynamicObject found = QueryServiceHelper.queryOne(compKey, "id", filter.toArray());
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), compKey);
    }

    private static List<String> getTemplateCompKeys(DynamicObject template) {
        Set<String> keys = new LinkedHashSet<>();
        if (template != null) {
            for (DynamicObject row : template.getDynamicObjectCollection("compentry")) {
                String key = row.getString("bizobject");
                if (StringUtils.isNotBlank(key)) {
                    keys.add(key);
                }
            }
        }
        return new ArrayList<>(keys);
    }
}
