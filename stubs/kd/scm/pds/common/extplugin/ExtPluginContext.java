// Replacement of the sibling module kd.scm.pds.common: what the caller of an extension plugin and
// its handlers share. It starts succeeded, with empty maps and sets.
package kd.scm.pds.common.extplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;

public class ExtPluginContext {

    private boolean succed = true;
    private IFormView view;
    private String entityId;
    private String entryEntityId;
    private String operationKey;
    private long projectId;
    private DynamicObject projectObj;
    private DynamicObject billObj;
    private DynamicObject sourceObj;
    private DynamicObject targetObj;
    private DynamicObject[] targetObjs;
    private DynamicObject sourceRow;
    private int index;
    private DynamicObject[] rows;
    private String sourceBill;
    private PropertyChangedArgs propertyChangeArgs;
    private AfterDoOperationEventArgs afterDoOperationEventArgs;
    private boolean showMessage;
    private final Map<String, Object> paramMap = new HashMap<>();
    private final Map<Long, DynamicObject> objMap = new HashMap<>();
    private final Map<Long, DynamicObject> objMap2 = new HashMap<>();
    private final Map<Long, Long> sourceId_targetIdMap = new HashMap<>();
    private Set<String> compKeys = new HashSet<>();
    private String currentCompKey;
    private DynamicObject sourceCompObj;
    private Set<String> excludedFields = new HashSet<>();
    private Set<Long> handleIds = new HashSet<>();
    private boolean handleOk;
    private String pentitykey;
    private QFilter qfilters;

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The entity of the bill the plugin runs for. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    /** The bills a push created, each to be handled in turn. */
    public DynamicObject[] getTargetObjs() {
        return targetObjs;
    }

    public void setTargetObjs(DynamicObject[] targetObjs) {
        this.targetObjs = targetObjs;
    }

    public DynamicObject getSourceRow() {
        return sourceRow;
    }

    public void setSourceRow(DynamicObject sourceRow) {
        this.sourceRow = sourceRow;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The source rows a push started from. */
    public DynamicObject[] getRows() {
        return rows;
    }

    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }

    /** The entity of the source rows. */
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public void setPropertyChangeArgs(PropertyChangedArgs propertyChangeArgs) {
        this.propertyChangeArgs = propertyChangeArgs;
    }

    public AfterDoOperationEventArgs getAfterDoOperationEventArgs() {
        return afterDoOperationEventArgs;
    }

    public void setAfterDoOperationEventArgs(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.afterDoOperationEventArgs = afterDoOperationEventArgs;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /** Target id to the project created for it. */
    public Map<Long, DynamicObject> getObjMap() {
        return objMap;
    }

    /** Target id to the source bill it was pushed from. */
    public Map<Long, DynamicObject> getObjMap2() {
        return objMap2;
    }

    /** Source primary key to the primary key of its copy. */
    public Map<Long, Long> getSourceId_targetIdMap() {
        return sourceId_targetIdMap;
    }

    /** The purchase-list component keys. */
    public void setCompKeys(Set<String> compKeys) {
        this.compKeys = compKeys;
    }

    public String getCurrentCompKey() {
        return currentCompKey;
    }

    public void setCurrentCompKey(String currentCompKey) {
        this.currentCompKey = currentCompKey;
    }

    public void setSourceCompObj(DynamicObject sourceCompObj) {
        this.sourceCompObj = sourceCompObj;
    }

    /** Properties a copy leaves out. */
    public Set<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(Set<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    /** The ids (projects) a filter plugin works on. */
    public Set<Long> getHandleIds() {
        return handleIds;
    }

    public void setHandleIds(Set<Long> handleIds) {
        this.handleIds = handleIds;
    }

    public boolean isHandleOk() {
        return handleOk;
    }

    public void setHandleOk(boolean handleOk) {
        this.handleOk = handleOk;
    }

    /** The entity of the parent bill. */
    public String getPentitykey() {
        return pentitykey;
    }

    public void setPentitykey(String pentitykey) {
        this.pentitykey = pentitykey;
    }

    /** The filter a filter plugin built. */
    public QFilter getQfilters() {
        return qfilters;
    }

    public void setQfilters(QFilter qfilters) {
        this.qfilters = qfilters;
    }
}
