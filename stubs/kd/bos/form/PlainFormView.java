// Stand-in for the host platform (kd.bos): the plain form view the host gives the module. It draws
// nothing; it keeps its model, parent and child views, controls, page cache, and what it was told
// (messages, visibility, operations, forms to open) for the host to read.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class PlainFormView implements IFormView {

    private static int pages;

    private final String entityId;
    private final IDataModel model;
    private final String pageId = "page" + (++pages);
    private IFormView parentView;
    private final Map<String, IFormView> childViews = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> visibility = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public PlainFormView(String entityId, IDataModel model) {
        this.entityId = entityId;
        this.model = model;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void addChildView(IFormView child) {
        childViews.put(child.getPageId(), child);
        if (child instanceof PlainFormView) {
            ((PlainFormView) child).setParentView(this);
        }
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public Boolean getVisible(String key) {
        return visibility.get(key);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getInvokedOperations() {
        return operations;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return childViews.get(pageId);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /**
     * Does nothing here; the host view sends the field's current value to the client.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    /**
     * Only records the key; the host view runs the operation and raises its before and after
     * events.
     */
    @Override
    public void invokeOperation(String operationKey) {
        operations.add(operationKey);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null ? message : message + " " + detail);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }
}
