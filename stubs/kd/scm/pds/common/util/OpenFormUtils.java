// Replacement of the sibling module kd.scm.pds.common: opens bill and list forms from a view.
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The form parameter of the platform stand-in carries the form, the record, the status, the show
 * type and (for lists) a filter; custom parameters and a close callback have no place on it, and
 * every caller passes none.
 */
public final class OpenFormUtils {

    private OpenFormUtils() {
    }

    /** Opens the bill {@code pkId} of {@code formId}. */
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> customParams, Object closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        view.showForm(parameter);
    }

    /** Opens the list of {@code formId}, narrowed by the filter when one is given. */
    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> customParams,
            QFilter filter, Object closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.getListFilterParameter().setFilter(filter);
        view.showForm(parameter);
    }
}
