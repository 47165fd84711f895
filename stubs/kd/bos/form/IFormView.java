// Stand-in for the host platform (kd.bos): a form as the module sees it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IFormView getParentView();

    IFormView getView(String pageId);

    String getEntityId();

    String getPageId();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void updateView(String key, int rowIndex);

    void invokeOperation(String operationKey);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);
}
