package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * The components of a node bill's form. A component view is found by the page id the form keeps
 * for its component key (SrcAppCache).
 */
public class SrcComponentUtil {

    /** The open view of the component, or null when the form shows no such component. */
    public static IFormView getComponentView(IFormView view, String compKey) {
        // A form that never registered this component key has no page id here.
        String pageId = SrcAppCache.get(compKey, String.class, view);
        if (null == pageId) {
            return null;
        }
        return view.getView(pageId);
    }

    /**
     * The component's data: the data of its open view, otherwise the stored component of the
     * form's bill; null when there is neither.
     */
    public static DynamicObject getComponentObj(IFormView view, String compKey) {
        IFormView compView = getComponentView(view, compKey);
        if (null != compView) {
            // The open view's data holds edits not yet saved, so it wins over the stored copy.
            return compView.getModel().getDataEntity(true);
        }
        // Without an open view, the component data stored on the form's bill is used.
        return TemplateUtil.getCompData(view.getModel().getDataEntity(), compKey);
    }
}
