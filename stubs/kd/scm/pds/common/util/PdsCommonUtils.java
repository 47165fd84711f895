// Replacement of the sibling module kd.scm.pds.common: common helpers (conversions, saves, copies, numbers).
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PdsCommonUtils {

    /** The entity of the source types, found by number. */
    private static final String SOURCE_TYPE_ENTITY = "pds_sourcetype";

    private PdsCommonUtils() {
    }

    /** Sets the bill's billno to the next number of the entity's code rule (for the bill's org). */
    public static void setBillNo(String entity, DynamicObject bill) {
        long orgId = bill.getLong("org.id");
        bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, orgId == 0L ? null : String.valueOf(orgId)));
    }

    /** The value as a long; null or blank gives 0. */
    public static long object2Long(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }

    /** The value as an int; null or blank gives 0. */
    public static int object2Integer(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return 0;
        }
        return Integer.parseInt(value.toString().trim());
    }

    /** The value as a String; null or blank gives the default. */
    public static String object2String(Object value, String defaultValue) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return defaultValue;
        }
        return value.toString();
    }

    /** The value as a boolean: true, "true", "1" or a non-zero number. */
    public static boolean object2Boolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Set<String> buildSet(String... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /** The values written one after the other. */
    public static String buildString(Object... values) {
        return StringUtils.join(values);
    }

    /** The elements of both sets, as a new set. */
    public static <T> Set<T> getIntersectSet(Set<T> first, Set<T> second) {
        Set<T> result = new LinkedHashSet<>(first);
        result.retainAll(second);
        return result;
    }

    public static void saveDynamicObjects(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    public static void saveDynamicObjects(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /**
     * Copies the header values of the listed properties from source to target, except the excluded
     * ones, the pk and the entries; properties the source does not hold are left alone. The last
     * argument is the caller's row index (-1, the header), which a header copy does not use.
     */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
        Set<String> excludedFields, int rowIndex) {
        for (String property : properties) {
            if ("id".equals(property) || excludedFields.contains(property) || !source.containsProperty(property)) {
                continue;
            }
            Object value = source.getRaw(property);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            target.set(property, value);
        }
    }

    /**
     * Copies the rows of the source entry into the target entry, with the given properties (every
     * property of a row when null) except the excluded ones. clearTarget empties the target entry
     * first; keepPk keeps the source rows' ids, otherwise the copies get new ids on save.
     */
    public static void copyDynamicObjectEntryValue(List<String> properties, DynamicObject source, String sourceEntry,
        DynamicObject target, String targetEntry, Set<String> excludedFields, boolean clearTarget, boolean keepPk) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
        if (clearTarget) {
            targetRows.clear();
        }
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
            DynamicObject targetRow = targetRows.addNew();
            Collection<String> names = properties == null ? new ArrayList<>(sourceRow.propertyNames()) : properties;
            for (String name : names) {
                if ((!keepPk && "id".equals(name)) || excludedFields.contains(name) || !sourceRow.containsProperty(name)) {
                    continue;
                }
                Object value = sourceRow.getRaw(name);
                if (value instanceof DynamicObjectCollection) {
                    value = cloneRows((DynamicObjectCollection) value, !keepPk);
                }
                targetRow.set(name, value);
            }
        }
    }

    /** Asks the parent form (if any) to show its data again. */
    public static void refreshParentView(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
        }
    }

    /** The source-type record (pds_sourcetype) with this number, or null. */
    public static DynamicObject getSrmExtData(String number) {
        return BusinessDataServiceHelper.loadSingle(SOURCE_TYPE_ENTITY, "id,number,name",
            new QFilter("number", "=", number).toArray());
    }

    /** The id of the entity's record with this number, 0 if there is none. */
    public static long getBasedataIdByNumber(String entity, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /** A copy of the row's attachment collection, each attachment row with a new id. */
    public static DynamicObjectCollection cloneAttachment(DynamicObject row, String property) {
        return cloneRows(row.getDynamicObjectCollection(property), true);
    }

    /** A copy of the row's collection (e.g. a multi-basedata value), each row with a new id. */
    public static DynamicObjectCollection cloneCols(DynamicObject row, String property) {
        return cloneRows(row.getDynamicObjectCollection(property), true);
    }

    /** Deletes the bill and every component record whose parentid is the bill. */
    public static void deleteBillAndComp(DynamicObject bill) {
        Set<String> compKeys = new LinkedHashSet<>(TemplateUtil.getCompKeyListByTplEntry(bill));
        compKeys.addAll(TemplateUtil.getCompKeyList(bill));
        String parentId = String.valueOf(bill.getPkValue());
        for (String compKey : compKeys) {
            DeleteServiceHelper.delete(compKey, new QFilter("parentid", "=", parentId).toArray());
        }
        DeleteServiceHelper.delete(bill.getDataEntityType().getName(),
            new QFilter("id", "=", bill.getPkValue()).toArray());
    }

    /** Appends the operation's error message to the builder. */
    public static void buildOpErrorMessage(OperationResult result, StringBuilder errorMessage) {
        if (StringUtils.isNotBlank(result.getMessage())) {
            errorMessage.append(result.getMessage());
        }
    }

    /**
     * The key of a supplier's participation scope: "supplierId", or "supplierId_packageId" by
     * package, where a row without a package counts under defaultPackageId.
     */
    public static String getSup_Pkg_Key(DynamicObject row, boolean isByPackage, long supplierId, long defaultPackageId) {
        if (!isByPackage) {
            return String.valueOf(supplierId);
        }
        long packageId = row.getLong("package.id");
        return supplierId + "_" + (packageId == 0L ? defaultPackageId : packageId);
    }

    /** The project's package without a name (src_packagef7 "ByItem"), or null. */
    public static DynamicObject getNoPackageNameObj(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId).and("packagename", "=", "ByItem");
        return BusinessDataServiceHelper.loadSingle("src_packagef7", "id,packagename", filter.toArray());
    }

    private static DynamicObjectCollection cloneRows(DynamicObjectCollection rows, boolean clearPk) {
        DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows) {
            copy.add((DynamicObject) OrmUtils.clone(row, true, clearPk));
        }
        return copy;
    }
}
