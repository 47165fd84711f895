package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Quick purchase (快速采购): a project whose source class is the quick-purchase flow class.
 */
public class SrcQuickPurUtil {

    /**
     * Whether the form sits in one of the given node bills (its parent form's entity) of a quick
     * purchase project.
     */
    public static boolean isQuickPurchase(IFormView view, List<String> nodeEntityIds) {
        IFormView parentView = view.getParentView();
        // A form shown outside the listed node bills is never treated as quick purchase.
        if (null == parentView || !nodeEntityIds.contains(parentView.getEntityId())) {
            return false;
        }
        DynamicObject projectObj = getProjectObj(view);
        // A project that cannot be loaded counts as not quick purchase.
        return null != projectObj && SrcProjectUtil.isQuickPur(projectObj);
    }

    /** Whether the form's project is tendered publicly (tender type "2", suppliers enrol). */
    public static boolean isPublicQuickPurchase(IFormView view) {
        DynamicObject projectObj = getProjectObj(view);
        // Without a parent form there is no project, so this returns false.
        return null != projectObj && "2".equals(projectObj.getString("tendertype"));
    }

    /**
     * The packages and suppliers that tendered in the project, as "packageId|supplierId|supplierName"
     * (one per src_bidopensupplier row that tendered and is not abandoned, distinct, in row order).
     */
    public static List<String> getTenderBillF7SupplierAndPackage(Object projectId) {
        QFilter qfilter = new QFilter("billid", "=", projectId);
        qfilter.and("istender", "=", true);
        qfilter.and("isabandon", "=", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopensupplier", "package,supplier", qfilter.toArray());
        // The list is sized for one key per row. Repeats leave it shorter.
        List<String> supplierAndPackages = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // Each key reads like "101|202|name". A supplier tendering in two packages gives two
            // keys.
            String key = row.getString("package.id") + '|' + row.getString("supplier.id") + '|' + row.getString("supplier.name");
            // The list keeps the first occurrence and the row order, where a set would lose that
            // order.
            if (!supplierAndPackages.contains(key)) {
                supplierAndPackages.add(key);
            }
        }
        return supplierAndPackages;
    }

    /** The project of the node bill shown in the parent form (node bills share the project's id). */
    private static DynamicObject getProjectObj(IFormView view) {
        IFormView parentView = view.getParentView();
        if (null == parentView) {
            return null;
        }
        // The parent's bill id is the project id, because node bills share their project's id.
        return BusinessDataServiceHelper.loadSingle(parentView.getModel().getDataEntity().getPkValue(), "src_project");
    }
}
