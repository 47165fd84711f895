package kd.scm.src.common.extplugin.project;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * Fills the manage-type choices (managetype: "1" by project, "2" by package, "3" by item supplier)
 * of the project form from its tender type. A public tender (tender type "2") takes suppliers who
 * enrol, so it has no item-supplier lists and offers only "1" and "2"; an invited tender offers
 * all three. A chosen manage type that is no longer offered falls back to the first choice.
 */
public class SrProjectManagetypeHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        DynamicObject billObj = context.getBillObj();
        ComboEdit manageTypeEdit = view.getControl("managetype");
        // Forms without the managetype control, or opened without a bill, are left alone.
        if (null == manageTypeEdit || null == billObj) {
            return;
        }
        List<String> manageTypes = "2".equals(billObj.getString("tendertype")) ? Arrays.asList("1", "2")
                : Arrays.asList("1", "2", "3");
        // The choices are set first, so the fallback below picks a value that is on offer.
        manageTypeEdit.setComboItems(manageTypes);
        String manageType = billObj.getString("managetype");
        // An empty manage type stays empty. A public tender holding "3" falls back to "1".
        if (!manageType.isEmpty() && !manageTypes.contains(manageType)) {
            view.getModel().setValue("managetype", manageTypes.get(0));
        }
    }
}
