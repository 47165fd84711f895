package kd.scm.src.common.copycompdata.comm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.ISrcCopyCompData;

/**
 * 复制公共组件: copies the component named by the context's current component key from the source
 * bill to the target bill; one class serves every component key it is registered under.
 * <p>
 * The component record (entity = the key, linked by parentid/entitykey/pentitykey) is copied with
 * its entries under new ids into the target's component of that key (reused when the target has one,
 * otherwise new). For "src_projectpackage" the source project's packages (src_packagef7) are copied
 * first; a target package of the same name is reused. Every new id is kept in the context's
 * source-to-target id map, and references to copied records or rows (the project, packages,
 * purchase-list rows ...) are pointed at their copies. The context's excluded fields (set by
 * SrcCopyCompGetExcludedFields, registered to run first) are not copied.
 */
public class SrcCopyCompCommonData implements ISrcCopyCompData {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        String compKey = context.getCurrentCompKey();
        boolean isCopied = false;
        // Packages are copied first so that their ids are in the map when the component's package
        // references are pointed at copies.
        if ("src_projectpackage".equals(compKey)) {
            isCopied = copyPackages(context);
        }
        DynamicObject sourceCompObj = TemplateUtil.getCompData(context.getSourceObj(), compKey);
        // Set even when null, so later handlers can see that the source had no such component.
        context.setSourceCompObj(sourceCompObj);
        // Succeeds when either the packages or the component was copied. With neither, it reports
        // failure.
        if (null != sourceCompObj) {
            copyComponent(context, compKey, sourceCompObj);
            isCopied = true;
        }
        context.setSucced(isCopied);
    }

    protected void copyComponent(ExtPluginContext context, String compKey, DynamicObject sourceCompObj) {
        DynamicObject targetObj = context.getTargetObj();
        DynamicObject targetCompObj = TemplateUtil.getCompData(targetObj, compKey);
        // A new component gets a fresh id. An existing one keeps its id, and its entries are
        // replaced.
        if (null == targetCompObj) {
            targetCompObj = BusinessDataServiceHelper.newDynamicObject(compKey);
            targetCompObj.set("id", ORM.create().genLongId(compKey));
        }
        // The component's own id is mapped before copying, so references to it inside its rows
        // point at the copy.
        context.getSourceId_targetIdMap().put(SrmCommonUtil.getPkValue(sourceCompObj), SrmCommonUtil.getPkValue(targetCompObj));
        copyValues(context, sourceCompObj, targetCompObj, compKey);
        // Set after copyValues, which copies the source's link fields, so these values replace
        // them.
        targetCompObj.set("parentid", String.valueOf(SrmCommonUtil.getPkValue(targetObj)));
        targetCompObj.set("entitykey", compKey);
        targetCompObj.set("pentitykey", targetObj.getDataEntityType().getName());
        // Runs after all copying, so the map already holds every new row id.
        pointAtCopies(context, targetCompObj);
        SaveServiceHelper.save(new DynamicObject[] {targetCompObj});
    }

    /** Copies the source project's packages to the target project; true when it has packages. */
    protected boolean copyPackages(ExtPluginContext context) {
        long sourceId = SrmCommonUtil.getPkValue(context.getSourceObj());
        long targetId = SrmCommonUtil.getPkValue(context.getTargetObj());
        DynamicObject[] sourcePackages = BusinessDataServiceHelper.load("src_packagef7", "packagename,project,package",
                new QFilter("project", "=", sourceId).toArray());
        if (sourcePackages.length == 0) {
            return false;
        }
        Map<String, Long> targetPackageIds = new HashMap<>();
        for (DynamicObject targetPackage : BusinessDataServiceHelper.load("src_packagef7", "packagename",
                new QFilter("project", "=", targetId).toArray())) {
            // With duplicate names, the first target package of a name is the one reused.
            targetPackageIds.putIfAbsent(targetPackage.getString("packagename"), SrmCommonUtil.getPkValue(targetPackage));
        }
        List<DynamicObject> newPackages = new ArrayList<>(sourcePackages.length);
        for (DynamicObject sourcePackage : sourcePackages) {
            Long targetPackageId = targetPackageIds.get(sourcePackage.getString("packagename"));
            // A reused package is only mapped. Its own values stay as they are.
            if (null != targetPackageId) {
                context.getSourceId_targetIdMap().put(SrmCommonUtil.getPkValue(sourcePackage), targetPackageId);
                continue;
            }
            DynamicObject newPackage = BusinessDataServiceHelper.newDynamicObject("src_packagef7");
            newPackage.set("id", ORM.create().genLongId("src_packagef7"));
            context.getSourceId_targetIdMap().put(SrmCommonUtil.getPkValue(sourcePackage), SrmCommonUtil.getPkValue(newPackage));
            copyValues(context, sourcePackage, newPackage, "src_packagef7");
            newPackages.add(newPackage);
        }
        // project and package (each package points at itself) now name the copies
        for (DynamicObject newPackage : newPackages) {
            pointAtCopies(context, newPackage);
        }
        // Saves an empty array when every package was reused.
        SaveServiceHelper.save(newPackages.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * Copies the values of source onto target, except the id and the excluded fields; entry rows
     * are copied as new rows with new ids, each kept in the id map.
     */
    private void copyValues(ExtPluginContext context, DynamicObject source, DynamicObject target, String entity) {
        Set<String> excludedFields = context.getExcludedFields();
        for (DynamicProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // The id is skipped so the target keeps its own.
            if ("id".equals(name) || excludedFields.contains(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Existing target rows are dropped, so the target ends up with exactly the
                // source's rows.
                targetRows.clear();
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    DynamicObject targetRow = targetRows.addNew();
                    targetRow.set("id", ORM.create().genLongId(entity));
                    context.getSourceId_targetIdMap().put(SrmCommonUtil.getPkValue(sourceRow), SrmCommonUtil.getPkValue(targetRow));
                    copyValues(context, sourceRow, targetRow, entity);
                }
            } else if (null != value) {
                // References are copied as the original records here and are pointed at copies
                // later, in pointAtCopies.
                target.set(name, value);
            }
        }
    }

    /** Points every reference (and its rows' references) at the copy of the record it names, if copied. */
    private void pointAtCopies(ExtPluginContext context, DynamicObject obj) {
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name)) {
                continue;
            }
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    pointAtCopies(context, row);
                }
                continue;
            }
            // Only object references and Long ids are remapped. String values such as parentid are
            // left as they are.
            Object referencedId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof Long ? value : null;
            if (null == referencedId) {
                continue;
            }
            Object copyId = context.getSourceId_targetIdMap().get(PdsCommonUtils.object2Long(referencedId));
            // A reference to a record that was not copied keeps naming the original.
            if (null != copyId) {
                // The reference is replaced by the copy's id, not by a loaded object.
                obj.set(name, copyId);
            }
        }
    }
}
