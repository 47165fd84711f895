/*
 * Builds and maintains sourcing project bills. createNewBillId either reuses the current user's
 * staging draft or saves a new one, then applies defaults for source type, open status and flow
 * configuration. createEntryData copies the flow config's nodes, sub-nodes and template components
 * onto the bill's entries. createExtObj and initAllExtObjs then create or update extension records
 * keyed by the bill's primary key, so they must run after the bill has an id. The remaining
 * helpers set field visibility and defaults on forms, query project state, and hand manage-type
 * handling and project copying to extension plugins found by class simple name.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.pds.common.util.SrcTypeUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.SrcProjectCopyService;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.extplugin.project.SrProjectManagetypeHandler;

/**
 * Holds only static helpers and no fields, so each method works on the bill, model or view passed
 * in and on stored data.
 */
public class SrcProjectUtil {

    // 初始化项目
    public static void initProjectById(long projectId) {
        // Loads the full bill so the flow-config reference and entry collections are available to
        // the steps below.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        String billNo = billObj.getString("billno");
        // The number is replaced only when the stored one is blank, so an existing number survives
        // re-initialisation.
        if (billNo.trim().length() == 0) {
            // 设置单据编号
            PdsCommonUtils.setBillNo("src_project", billObj);
        }
        // 设置流程配置
        createEntryData(billObj);
        // 设置key对应扩展对象
        createExtObj(billObj);
        // 扩展对象初始化
        initAllExtObjs(billObj);
        // The order matters: entries are rebuilt from the flow config first, then extension
        // records are created and filled using the bill's id, and the version and status defaults
        // are applied last.
        setDefaultVal(billObj);

        // Only the main bill is saved here, because createExtObj and initAllExtObjs persist their
        // own records as they go.
        SaveServiceHelper.save(new DynamicObject[]{billObj});
    }

    /**
     * 设置默认值
     *
     * @param billObj
     */
    public static void setDefaultVal(DynamicObject billObj) {

        // Version is forced back to 1 on every call, so running this on an existing bill
        // overwrites its version.
        billObj.set("version", 1);
        // 默认流程状态为进行中
        billObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
    }

    /**
     * 设置看板中节点
     *
     * @param billObj
     */
    public static void createEntryData(DynamicObject billObj) {
        // A bill with no flow config returns early and keeps its existing entries and template
        // rows.
        DynamicObject srcTypeObj = billObj.getDynamicObject("srctype");
        if (null == srcTypeObj) {
            return;
        }
        // 重新加载一次，保证数据是正确
        srcTypeObj = SrcTypeUtil.getSrcTypeObjById(srcTypeObj.getPkValue());

        // sourceclass and managetype are taken from the reloaded config rather than the cached
        // reference, so the bill follows the config's current values.
        billObj.set("sourceclass", srcTypeObj.get("sourceclass"));
        billObj.set("managetype", srcTypeObj.get("managetype"));

        DynamicObjectCollection entryNodeCols = srcTypeObj.getDynamicObjectCollection("entrynode");
        int entryNodeSize = entryNodeCols.size();

        DynamicObjectCollection entryFlowCols = billObj.getDynamicObjectCollection("entrymainflow");
        // 先删除所有值
        entryFlowCols.clear();
        // Each config node becomes one main-flow row in the same order, and that node's sub-nodes
        // become rows in the new row's sub-entry.
        for (int i = 0; i < entryNodeSize; i++) {

            DynamicObject entryNodeCol = entryNodeCols.get(i);

            DynamicObject newEntry = entryFlowCols.addNew();
            setEntryVal(newEntry, entryNodeCol);

            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("subentrynode");
            createSubEntryData(newEntry, subEntryCols);

        }

        // Called only after every row exists, so the helper sees the complete rebuilt entry.
        DynamicObjectUtil.setBillEntrySeq(billObj, "entrymainflow");

        // 构建模板值
        List<Object> templateIDList = getTemplateIDBySrcType(srcTypeObj);
        // This blank pds_tplconfig object exists only to supply the entity type for the bulk load
        // that follows.
        DynamicObject tplObj = BusinessDataServiceHelper.newDynamicObject("pds_tplconfig");
        Object[] objs = BusinessDataServiceHelper.load(templateIDList.toArray(new Object[0]), (IDataEntityType) tplObj.getDataEntityType());

        DynamicObjectCollection tplEntryCols = billObj.getDynamicObjectCollection("tplentry");
        tplEntryCols.clear();
        // Each component row of each loaded template becomes one tplentry row; for example,
        // templates with 3 and 2 component rows give 5 rows, all pointing back to their template's
        // id.
        for (Object obj : objs) {
            DynamicObject compTpl = (DynamicObject) obj;
            DynamicObjectCollection compEntryCols = compTpl.getDynamicObjectCollection("compentry");
            // 多维表个数
            for (DynamicObject col : compEntryCols) {
                DynamicObject tplEntry = tplEntryCols.addNew();

                // 模板
                tplEntry.set("tmp_template", compTpl.getPkValue());

                // 业务对象
                String bizObj = col.getString("bizobject");
                // A null business object leaves the field at its default instead of writing null.
                if (null != bizObj) {
                    tplEntry.set("tmp_bizobject", bizObj);
                }
                // 组件
                DynamicObject component = col.getDynamicObject("component");
                if (null != component) {
                    tplEntry.set("tmp_component", component.getPkValue());
                }

            }
        }

        DynamicObjectUtil.setBillEntrySeq(billObj, "tplentry");

    }

    /**
     * Copies one config node onto a main-flow row. Base-data references store only the referenced
     * primary key, and plain fields are copied as they are, so a null source value is written as
     * null.
     */
    private static void setEntryVal(DynamicObject newEntry, DynamicObject col) {
        // 主节点
        DynamicObject bizNodeObj = col.getDynamicObject("biznode");
        if (null != bizNodeObj) {
            newEntry.set("biznode", bizNodeObj.getPkValue());
        }
        // 模板设置值
        DynamicObject template = col.getDynamicObject("template");
        if (null != template) {
            newEntry.set("comptemplate", col.getDynamicObject("template").getPkValue());
        }
        newEntry.set("isflowchart", col.get("isflowchart"));

        // 业务对象
        newEntry.set("bizobject", col.get("bizobject"));
        // 扩展对象
        newEntry.set("extobject", col.get("extobject"));

        // 名称
        newEntry.set("nodename", col.get("nodename"));

    }

    // 显示子节点值
    private static void createSubEntryData(DynamicObject newEntry, DynamicObjectCollection cols) {
        // Adds one entrysubflow row for each config sub-node. Base-data fields get primary keys
        // and the remaining fields are copied unchanged, as in setEntryVal.
        DynamicObjectCollection subCols = newEntry.getDynamicObjectCollection("entrysubflow");
        for (DynamicObject col : cols) {
            DynamicObject newSubEntry = subCols.addNew();
            // 子节点
            DynamicObject bizNodeObj = col.getDynamicObject("subbiznode");
            if (null != bizNodeObj) {
                newSubEntry.set("subbiznode", bizNodeObj.getPkValue());
            }
            // 模板与是否已审核
            DynamicObject template = col.getDynamicObject("subtemplate");
            if (null != template) {
                newSubEntry.set("subcomptemplate", template.getPkValue());
            }
            newSubEntry.set("subisaudit", col.get("subisaudit"));
            newSubEntry.set("subisflowchart", col.get("subisflowchart"));

            // 业务对象
            newSubEntry.set("subbizobject", col.get("subbizobject"));
            // 扩展对象
            newSubEntry.set("subextobject", col.get("subextobject"));
            // 名称
            newSubEntry.set("subnodename", col.get("subnodename"));

        }

    }

    /**
     * 组装模板信息
     *
     * @param srcTypeObj
     */
    public static List<Object> getTemplateIDBySrcType(DynamicObject srcTypeObj) {
        // Collects template ids in node order, with each main node's template before its
        // sub-nodes' templates. Nodes without a template add nothing and duplicates are kept.
        // Example: node A with T1 and sub-nodes using T2 and none, then node B with T3, gives [T1,
        // T2, T3].
        DynamicObjectCollection entryNodeCols = srcTypeObj.getDynamicObjectCollection("entrynode");
        int entryNodeSize = entryNodeCols.size();

        List<Object> templateIDList = new ArrayList<>();

        for (int i = 0; i < entryNodeSize; i++) {

            DynamicObject entryNodeCol = entryNodeCols.get(i);
            // 主节点模板
            DynamicObject template = entryNodeCol.getDynamicObject("template");
            if (null != template) {

                templateIDList.add(template.getPkValue());

            }

            // 子节点模板设置
            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("subentrynode");
            for (DynamicObject col : subEntryCols) {
                DynamicObject subTemplate = col.getDynamicObject("subtemplate");
                if (null != subTemplate) {
                    templateIDList.add(subTemplate.getPkValue());

                }

            }

        }

        return templateIDList;
    }

    /**
     * Returns the id of a draft bill of type objectName for the current user. An existing matching
     * draft is refreshed and reused; otherwise a new staging bill is created and saved.
     */
    public static long createNewBillId(String objectName, String sourceType, long srctypeId, boolean isRuleNumber) {

        // 先判断当前界面有无未保存的
        QFilter qFilter = ExtFilterUtils.getStringFilter("bidname", "temp");

        // A reusable draft must match every condition here: a bidname filter for "temp", the
        // current user as creator, staging bill status, processing biz status, an empty srcbillid
        // and srctype equal to 0.
        qFilter.and("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and("billstatus", "=", SrcProjectEnum.STAGING.getCode());
        qFilter.and("bizstatus", "=", ProcessStatusEnums.PROCESSING.getValue());
        // 为空判断
        qFilter.and(ExtFilterUtils.getStringFilter("srcbillid", ""));
        qFilter.and("srctype", "=", 0L);

        // Lookups for src_preproject also require the pre-project flag.
        if ("src_preproject".equals(objectName)) {
            qFilter.and("ispreproject", "=", true);
        }

        // When sourceType is null no source-type condition is added, so a draft of any source type
        // can match.
        setSourceTypeFilter(qFilter, sourceType);

        String selectFields = DynamicObjectUtil.getSelectfields(objectName, true);
        // Only one bill is loaded even when several drafts match the filter.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(objectName, selectFields, new QFilter[]{qFilter});
        // Reuse path: refresh the dates, modifier and version, reapply the source-type and flow
        // defaults, ensure the extension records, and save under the same id.
        if (null != billObj) {
            billObj.set("billdate", TimeServiceHelper.now());
            billObj.set("createtime", TimeServiceHelper.now());
            billObj.set("modifier", RequestContext.get().getCurrUserId());
            billObj.set("version", 1);
            // 根据寻源方式抬头设置默认的公开方式
            setDefaultOpenStatus(billObj, sourceType);
            setDefaultValueSourceType(sourceType, billObj);
            setDefaultSourceFlow(billObj, srctypeId);

            createExtObj(billObj);

            initAllExtObjs(billObj);
            // The bill-number helper runs only when isRuleNumber is true, on the reuse path and
            // the new-bill path alike.
            if (isRuleNumber) {
                PdsCommonUtils.setBillNo(objectName, billObj);
            }
            SaveServiceHelper.save(new DynamicObject[]{billObj});

            return PdsCommonUtils.object2Long(billObj.getPkValue());
        }

        // New path: the bill is saved before any extension work so that it has a primary key for
        // createExtObj and initAllExtObjs.
        billObj = BusinessDataServiceHelper.newDynamicObject(objectName);

        Date now = TimeServiceHelper.now();

        billObj.set("bidname", "temp");
        billObj.set("billdate", now);

        long userId = RequestContext.get().getCurrUserId();
        billObj.set("creator", userId);
        billObj.set("modifier_id", userId);
        billObj.set("creator_id", userId);
        billObj.set("createtime", now);
        billObj.set("billstatus", SrcProjectEnum.STAGING.getCode());
        billObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        billObj.set("version", 1);

        // The pre-project flag is set only for src_preproject bills.
        if ("src_preproject".equals(objectName)) {
            billObj.set("ispreproject", "1");
        }
        // The source type is set before setDefaultSourceFlow, which reads it to choose the flow
        // config when srctypeId is 0.
        setDefaultValueSourceType(sourceType, billObj);
        setDefaultSourceFlow(billObj, srctypeId);
        // 根据寻源方式抬头设置默认的公开方式
        setDefaultOpenStatus(billObj, sourceType);
        if (isRuleNumber) {
            PdsCommonUtils.setBillNo(objectName, billObj);
        }
        SaveServiceHelper.save(new DynamicObject[]{billObj});
        // With no flow config id, bidname is cleared and the bill is saved a second time, so this
        // draft no longer carries the "temp" name that the lookup above filters on.
        if (srctypeId == 0) {
            billObj.set("bidname", "");
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        }

        // Runs after the saves because both calls read the bill's primary key.
        createExtObj(billObj);
        initAllExtObjs(billObj);

        long billId = PdsCommonUtils.object2Long(billObj.getPkValue());
        // A non-positive id is returned as 0.
        if (billId > 0) {
            return billId;
        }
        return 0;
    }

    /**
     * Convenience overload that always applies the bill-number helper.
     */
    public static long createNewBillId(String objectName, String sourceType, long srctypeId) {
        return createNewBillId(objectName, sourceType, srctypeId, true);
    }

    public static void createExtObj(DynamicObject billObj) {
        // Nothing is done unless the parameter isenableextnode is present and true.
        Object isEnableExtNode = ParamUtil.getParamObj("0DUM2+6E41IA", "isenableextnode");
        if (null == isEnableExtNode) {
            return;
        }

        if (!(Boolean) isEnableExtNode) {
            return;
        }
        DynamicObject extBillObj = null;
        // The extension record shares the bill's primary key, so its existence is checked by that
        // id.
        boolean exists = QueryServiceHelper.exists("src_bidbillcomptpl_ext", billObj.getPkValue());
        if (exists) {
            // 把之前存在的值copy出来
            Map<String, List<String>> proMap = DynamicObjectUtil.getDifferDynamicProperties(billObj);
            List<String> proList = proMap.get("allProList");

            extBillObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_bidbillcomptpl_ext");

            proList.remove("template");
            proList.remove("modifier");
            proList.remove("modifytime");
            proList.remove("auditor");
            proList.remove("auditdate");
            // A property that fails on get or set is logged, and the loop goes on with the next
            // property instead of aborting the copy.
            for (String property : proList) {
                try {
                    Object objValue = billObj.get(property);
                    extBillObj.set(property, objValue);
                } catch (Exception e) {
                    BizLog.log("###createExtObj setVal exception:" + e.getMessage());
                }

            }

        } else {
            extBillObj = BusinessDataServiceHelper.newDynamicObject("src_bidbillcomptpl_ext");
        }

        // The id is forced to the bill's id and the status is reset to saved and processing on
        // every call, for new and existing records alike.
        extBillObj.set("id", billObj.getPkValue());
        extBillObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        extBillObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());

        SaveServiceHelper.save(new DynamicObject[]{extBillObj});

    }

    /**
     * Maps source type to open status: INPUT_PRICE gives DECISION; DIRECT_PUR, NET_PUR and
     * INTERNAL_SALE give OPEN; any other value gives NOOPEN. A null source type leaves the field
     * unchanged.
     */
    public static void setDefaultOpenStatus(IDataModel model, String sourceType) {
        if (Objects.isNull(sourceType)) {
            return;
        }
        if (sourceType.equals(SourceTypeEnums.INPUT_PRICE.getValue())) {
            model.setValue("openstatus", BidOpenStatusEnums.DECISION.getValue());
        } else if (sourceType.equals(SourceTypeEnums.DIRECT_PUR.getValue()) || sourceType.equals(SourceTypeEnums.NET_PUR.getValue()) || sourceType.equals(SourceTypeEnums.INTERNAL_SALE.getValue())) {
            model.setValue("openstatus", BidOpenStatusEnums.OPEN.getValue());
        } else {
            model.setValue("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
        }

    }

    /**
     * Same mapping as the model overload, but written straight onto a bill object built outside a
     * form.
     */
    public static void setDefaultOpenStatus(DynamicObject billObj, String sourceType) {
        if (Objects.isNull(sourceType)) {
            return;
        }
        if (sourceType.equals(SourceTypeEnums.INPUT_PRICE.getValue())) {
            billObj.set("openstatus", BidOpenStatusEnums.DECISION.getValue());
        } else if (sourceType.equals(SourceTypeEnums.DIRECT_PUR.getValue()) || sourceType.equals(SourceTypeEnums.NET_PUR.getValue()) || sourceType.equals(SourceTypeEnums.INTERNAL_SALE.getValue())) {
            billObj.set("openstatus", BidOpenStatusEnums.OPEN.getValue());
        } else {
            billObj.set("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
        }

    }

    private static void setSourceTypeFilter(QFilter qFilter, String sourceType) {
        if (Objects.nonNull(sourceType)) {
            // Matches on the source type's number, not its id.
            qFilter.and("sourcetype.number", "=", sourceType);
        }
    }

    /**
     * Resolves the source type number to an ext-data object and stores that object's id. If
     * nothing resolves, sourcetype keeps whatever value it had.
     */
    private static void setDefaultValueSourceType(String sourceType, DynamicObject billObj) {
        if (Objects.nonNull(sourceType)) {
            DynamicObject extObj = PdsCommonUtils.getSrmExtData(sourceType);
            if (Objects.nonNull(extObj)) {
                billObj.set("sourcetype", extObj.get("id"));
            }
        }
    }

    private static void setDefaultSourceFlow(DynamicObject billObj, long srctypeId) {
        Object sourcetype = billObj.get("sourcetype");
        long sourcetypeId;
        // The field may hold a loaded object or a raw id, depending on how the bill was built, so
        // both forms are read.
        if (sourcetype instanceof DynamicObject) {
            sourcetypeId = SrmCommonUtil.getPkValue((DynamicObject) sourcetype);
        } else {
            sourcetypeId = billObj.getLong("sourcetype");
        }
        DynamicObjectCollection flowObjs;
        QFilter qFilter = null;
        // An explicit flow config id takes priority. Otherwise, enabled configs for the bill's
        // source type are searched.
        if (srctypeId > 0) {
            qFilter = new QFilter("id", "=", srctypeId);
        } else {
            qFilter = new QFilter("sourcetype", "=", sourcetypeId);
            qFilter.and(new QFilter("enable", "=", "1"));
        }

        // Sorting by isdefault descending and then by number puts the default config first, and
        // index 0 is the one applied. For example, F02 (default) and F01 give F02; with no
        // default, F01 is chosen before F02.
        flowObjs = QueryServiceHelper.query("pds_flowconfig", "id,sourceclass,managetype,tieredtype,isneedinvite", qFilter.toArray(), "isdefault desc,number");
        // 不为空表示已经维护了配置
        if (null != flowObjs && flowObjs.size() > 0) {

            billObj.set("srctype", flowObjs.get(0).get("id"));
            billObj.set("sourceclass", flowObjs.get(0).get("sourceclass"));
            billObj.set("managetype", flowObjs.get(0).get("managetype"));
            billObj.set("tieredtype", flowObjs.get(0).get("tieredtype"));
            // isneedinvite is stored as the text "1" or "0".
            if (flowObjs.get(0).getBoolean("isneedinvite")) {
                billObj.set("isneedinvite", "1");
            } else {
                billObj.set("isneedinvite", "0");
            }
        }
    }

    /**
     * 获取生命周期处理的节点
     *
     * @param project
     * @return
     */
    public static List<DynamicObject> getHandledBizNodes(DynamicObject project) {
        // Walks the main-flow rows in order and collects qualifying node references. Each main
        // node is added before its own qualifying sub-nodes, and rows whose status does not
        // qualify are skipped.
        List<DynamicObject> bizNodeList = new ArrayList<>();

        DynamicObjectCollection entryNodeCols = project.getDynamicObjectCollection("entrymainflow");
        int entryNodeSize = entryNodeCols.size();


        for (int i = 0; i < entryNodeSize; i++) {

            DynamicObject entryNodeCol = entryNodeCols.get(i);

            // 采购需求
            DynamicObject proNode = entryNodeCol.getDynamicObject("biznode");
            // Nodes with this id follow their own status rules: a main node counts when its status
            // is handled or processing; all other main nodes count only when handled.
            if ("778748079732982784".equals(proNode.getString("id"))) {

                String bizStatus = entryNodeCol.getString("flowbizstatus");
                // 暂存的 B
                if (SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus) || SrcBizStatusEnum.PROCESSING.getVal().equals(bizStatus)) {

                    DynamicObject bizNode = entryNodeCol.getDynamicObject("biznode");
                    bizNodeList.add(bizNode);
                }

                // Under this main node, sub-nodes also count when they are processing, not only
                // when handled.
                DynamicObjectCollection subEntrys = entryNodeCol.getDynamicObjectCollection("entrysubflow");
                int subEntryNodeSize = subEntrys.size();
                for (int j = 0; j < subEntryNodeSize; j++) {
                    DynamicObject subEntryNodeCol = subEntrys.get(j);
                    String subBizStatus = subEntryNodeCol.getString("subflowbizstatus");
                    if (SrcBizStatusEnum.HANDLED.getVal().equals(subBizStatus) || SrcBizStatusEnum.PROCESSING.getVal().equals(subBizStatus)) {

                        DynamicObject subBizNode = subEntryNodeCol.getDynamicObject("subbiznode");
                        bizNodeList.add(subBizNode);
                    }

                }

            } else {
                String bizStatus = entryNodeCol.getString("flowbizstatus");
                if (SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {

                    DynamicObject bizNode = entryNodeCol.getDynamicObject("biznode");
                    bizNodeList.add(bizNode);
                }

                // Here a sub-node counts only when it is handled.
                DynamicObjectCollection subEntrys = entryNodeCol.getDynamicObjectCollection("entrysubflow");
                int subEntryNodeSize = subEntrys.size();
                for (int j = 0; j < subEntryNodeSize; j++) {
                    DynamicObject subEntryNodeCol = subEntrys.get(j);
                    String subBizStatus = subEntryNodeCol.getString("subflowbizstatus");
                    if (SrcBizStatusEnum.HANDLED.getVal().equals(subBizStatus)) {

                        DynamicObject subBizNode = subEntryNodeCol.getDynamicObject("subbiznode");
                        bizNodeList.add(subBizNode);
                    }

                }

            }
        }

        return bizNodeList;
    }

    public static void initAllExtObjs(DynamicObject obj) {

        // The fixed list comes first, and the extension-node names follow only when the parameter
        // enables them.
        List<String> extObjList = getAllExtObjs();
        // 扩展节点
        List<String> extNodeList = getAllExtNode();
        extObjList.addAll(extNodeList);
        // Records names already handled, so a name listed twice is processed only once.
        Map<String, String> haveCreatedMap = new HashMap<>(8);

        for (String extObj : extObjList) {

            if (null != haveCreatedMap.get(extObj)) {
                continue;
            }
            haveCreatedMap.putIfAbsent(extObj, extObj);

            // Specially handled objects are created per source rather than per bill id, and they
            // skip the entry-row logic below.
            Map<String, String> specialHandleExtObjMap = SrcBidCompTplUtil.getSpecialHandleExtObjs();
            if (null != specialHandleExtObjMap.get(extObj)) {
                // 需要单独处理的
                initSpecialExtObj(obj, extObj);
                continue;
            }

            // Each extension record is loaded by the bill's primary key.
            DynamicObject extObjDy = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), extObj);

            DynamicObjectCollection entryCols = extObjDy.getDynamicObjectCollection("entryentity");
            // An empty entry gets one row whose id is the bill's id.
            if (entryCols.size() == 0) {
                DynamicObject entry = entryCols.addNew();
                entry.set("id", obj.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{extObjDy});
            } else if (((Long) entryCols.get(0).getPkValue()).longValue() == 0L) {
                if (!"src_project_a".equals(extObj) && !"src_project_t".equals(extObj)) {
                    entryCols.get(0).set("id", obj.getPkValue());
                    SaveServiceHelper.save(new DynamicObject[]{extObjDy});
                }
            }

            // 分录id仍为0时直接更新数据库
            if (((Long) entryCols.get(0).getPkValue()).longValue() == 0L) {
                if ("src_project_a".equals(extObj)) {
                    executeBatchSql(extObjDy);
                }
            }

        }

    }

    /**
     * Sets fentryid to fid in T_SRC_PROJECT_A on the "pur" route, passing the record's primary key
     * as both parameters, so only that header's row is updated.
     */
    private static void executeBatchSql(DynamicObject obj) {
        DBRoute dbRoute = new DBRoute("pur");

        List<Object[]> parms = new ArrayList<>(1);
        Object[] param = new Object[2];
        param[0] = obj.getPkValue();
        param[1] = obj.getPkValue();

        parms.add(param);

        DB.executeBatch(dbRoute, "update T_SRC_PROJECT_A set fentryid = ? where fid = ?", parms);

    }

    public static void initSpecialExtObj(DynamicObject obj, String extObj) {

        // Creates at most one record per source: nothing happens when the bill has no source or
        // when a record with that source already exists.
        DynamicObject source = obj.getDynamicObject("source");
        if (null == source) {
            return;
        }

        QFilter filter = new QFilter("source", "=", source.getPkValue());

        boolean isExist = QueryServiceHelper.exists(extObj, new QFilter[]{filter});
        if (isExist) {
            return;
        }
        // A new record starts in saved and not-started status, with the current user as creator
        // and the current time as createtime.
        DynamicObject bizObj = BusinessDataServiceHelper.newDynamicObject(extObj);
        bizObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        bizObj.set("bizstatus", ProcessStatusEnums.NOTSTARTED.getValue());
        bizObj.set("creator", RequestContext.get().getCurrUserId());
        bizObj.set("createtime", TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[]{bizObj});

    }

    public static List<String> getAllExtObjs() {

        // A fresh mutable list is built on every call, so callers such as initAllExtObjs can
        // append to it without affecting later calls.
        List<String> extObjList = new ArrayList<>(32);
        extObjList.add("src_project_a");
        extObjList.add("src_project_b");
        extObjList.add("src_project_c");
        extObjList.add("src_project_d");
        extObjList.add("src_project_e");
        extObjList.add("src_project_f");
        extObjList.add("src_project_g");
        extObjList.add("src_project_h");
        extObjList.add("src_project_i");
        extObjList.add("src_project_j");
        extObjList.add("src_project_k");
        extObjList.add("src_project_m");
        extObjList.add("src_project_n");
        extObjList.add("src_project_o");
        extObjList.add("src_project_p");
        extObjList.add("src_project_q");
        extObjList.add("src_project_r");
        extObjList.add("src_project_s");
        extObjList.add("src_project_t");
        extObjList.add("src_project_v");
        extObjList.add("src_project_x");
        extObjList.add("src_project_y");
        extObjList.add("src_project_z");

        return extObjList;
    }

    // 扩展业务对象节点
    public static List<String> getAllExtNode() {

        // The list stays empty when the parameter is missing or false.
        List<String> extObjList = new ArrayList<>(32);
        Object isEnableExtNode = ParamUtil.getParamObj("0DUM2+6E41IA", "isenableextnode");
        if (null == isEnableExtNode) {
            return extObjList;
        }
        if ((Boolean) isEnableExtNode) {

            addExtObjList(extObjList);
        }

        return extObjList;
    }

    public static void addExtObjList(List<String> extObjList) {

        // Appends the src_project_ext_ names, using the same letter suffixes as getAllExtObjs.
        extObjList.add("src_project_ext_a");
        extObjList.add("src_project_ext_b");
        extObjList.add("src_project_ext_c");
        extObjList.add("src_project_ext_d");
        extObjList.add("src_project_ext_e");
        extObjList.add("src_project_ext_f");
        extObjList.add("src_project_ext_g");
        extObjList.add("src_project_ext_h");
        extObjList.add("src_project_ext_i");
        extObjList.add("src_project_ext_j");
        extObjList.add("src_project_ext_k");
        extObjList.add("src_project_ext_m");
        extObjList.add("src_project_ext_n");
        extObjList.add("src_project_ext_o");
        extObjList.add("src_project_ext_p");
        extObjList.add("src_project_ext_q");
        extObjList.add("src_project_ext_r");
        extObjList.add("src_project_ext_s");
        extObjList.add("src_project_ext_t");
        extObjList.add("src_project_ext_v");
        extObjList.add("src_project_ext_x");
        extObjList.add("src_project_ext_y");
        extObjList.add("src_project_ext_z");

    }

    public static boolean isQuickPur(DynamicObject obj) {
        // A bill with no source class is not treated as quick purchase; otherwise its number is
        // compared with QUICK_PUR's code.
        DynamicObject sourceObj = obj.getDynamicObject("sourceclass");
        if (null == sourceObj) {
            return false;
        }
        return Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"));
    }

    public static void getManageTypeComboByTenderType(DynamicObject obj, IFormView view) {
        // All the work is done by extension plugins registered under SrProjectManagetypeHandler's
        // simple name, which receive the bill and view through the context.
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(obj);
        context.setView(view);
        ExtPluginFactory.executeExtplugin(SrProjectManagetypeHandler.class.getSimpleName(), context, true);

    }

    public static void setSupplierVisible(DynamicObject newSourceTypeObject, IFormView iFormView) {
    	//获取供应商字段控件
        BasedataEdit supplierEdit = (BasedataEdit) iFormView.getControl("supplier");
        // A null source type is treated as an empty number, which falls into the hide branch.
        String newSourceType = newSourceTypeObject == null ? "" : newSourceTypeObject.getString("number");
        // CONFIRM_PRICE and DELEGATE_BID show the supplier and supplier-user fields and set the
        // supplier type to bd_supplier. Only CONFIRM_PRICE makes the supplier mandatory, and only
        // DELEGATE_BID relabels the field with a localised caption.
        if (newSourceType.equals(SourceTypeEnums.CONFIRM_PRICE.getValue()) || newSourceType.equals(SourceTypeEnums.DELEGATE_BID.getValue())) {
			iFormView.getModel().setValue("suppliertype", "bd_supplier");//供应商类型
			iFormView.setVisible(true, new String[] { "supplier" });//显示供应商字段
			iFormView.setVisible(true, new String[] { "supplieruser" });//显示供应商联系人字段
			if (newSourceType.equals(SourceTypeEnums.CONFIRM_PRICE.getValue())) {
				supplierEdit.setMustInput(true);//供应商字段显示为必填项
			}
			if (newSourceType.equals(SourceTypeEnums.DELEGATE_BID.getValue())) {
				//替换供应商字段显示标题
				supplierEdit.setCaption(new LocaleString(
						ResManager.loadKDString("招标代理机构",
								"SrcProjectUtil_3", 
								"scm-src-common")));
			}
        } else {
            // Hiding the supplier also clears its must-input flag, so the hidden field is no
            // longer required.
            iFormView.setVisible(false, new String[]{"supplier"});
            iFormView.setVisible(false, new String[]{"supplieruser"});
            supplierEdit.setMustInput(false);
        }

    }

    public static void setBaseInfoVisible(DynamicObject newSourceTypeObject, IFormView view) {
    	
    	//仅限采购项目使用
        if (!"src_project".equals(view.getEntityId())) {
            return;
        }
        // The controls are fetched up front because both branches change their must-input flags.
        BasedataEdit currencyEdit = (BasedataEdit) view.getControl("currency");
        ComboEdit taxtypeEdit = (ComboEdit) view.getControl("taxtype");
        //需显示币种和税种的寻源方式列表
        List<String> sourceTypes = new ArrayList<>(8);
        sourceTypes.add(SourceTypeEnums.INPUT_PRICE.getValue());
        sourceTypes.add(SourceTypeEnums.NET_PUR.getValue());
        sourceTypes.add(SourceTypeEnums.INTERNAL_SALE.getValue());
        sourceTypes.add(SourceTypeEnums.DIRECT_PUR.getValue());
        // A null source type, or one outside the four listed, hides currency and tax type and
        // makes both optional.
        if ((newSourceTypeObject == null) || (!sourceTypes.contains(newSourceTypeObject.getString("number")))) {
            view.setVisible(false, new String[]{"currency"});
            currencyEdit.setMustInput(false);

            view.setVisible(false, new String[]{"taxtype"});
            taxtypeEdit.setMustInput(false);
        } else {
        	//显示币种字段
            view.setVisible(true, new String[]{"currency"});
            currencyEdit.setMustInput(true);
            // Currency defaults to the org's base currency only when it is empty, so a value the
            // user already chose is kept.
            Object currencyObj = view.getModel().getValue("currency");
            //如果币种字段为空，加载默认值，为当前的本位币
            if (Objects.isNull(currencyObj)) {
               DynamicObject org = view.getModel().getDataEntity().getDynamicObject("org");
               view.getModel().setValue("currency", SrcCurrencyUtil.getBaseCurrIdByOrg(SrmCommonUtil.getPkValue(org)));
            }
            
            //显示增值税字段
            view.setVisible(true, new String[]{"taxtype"});
            taxtypeEdit.setMustInput(true);
            //如果为空，读取pds_defaultconfig  默认值配置
            Object taxTypeObj = view.getModel().getValue("taxtype");
            // An empty tax type takes the default value from the taxtype row of the SYS001 record
            // in pds_defaultconfig. If no such row exists, the field stays blank.
            if (StringUtils.isBlank(taxTypeObj)) {
               QFilter qfilter = new QFilter("number", "=", "SYS001").and("entryentity.fieldid", "=", "taxtype");
               DynamicObject defValueObj = QueryServiceHelper.queryOne("pds_defaultconfig", "entryentity.defaultvalue", qfilter.toArray());
               if(null != defValueObj)
                  view.getModel().setValue("taxtype", defValueObj.get("entryentity.defaultvalue"));
            }
         }
    }

    public static void setBizTypeDefaultValue(IDataModel model) {
        // Fills biztype only when it is empty. The id comes from the biztype parameter map, or the
        // literal fallback when the map has no "id" key; with no parameter, biztype stays empty.
        Object bizType = model.getDataEntity().get("biztype");
        if (Objects.isNull(bizType)) {
            Object bizTypeParam = ParamUtil.getParamObj("0DUM2+6E41IA", "biztype");
            if (Objects.nonNull(bizTypeParam)) {
                Map<String, String> paramMap = (Map<String, String>) bizTypeParam;
                model.setValue("biztype", paramMap.getOrDefault("id", "422857170485263360"));
            }

        }
    }

    /**
     * A passed biztypeObj takes precedence over the parameter, and an existing biztype is never
     * overwritten.
     */
    public static void setBizTypeDefaultValue(DynamicObject billObj, DynamicObject biztypeObj) {
        Object bizType = billObj.get("biztype");
        if (Objects.isNull(bizType)) {
            if (null != biztypeObj) {
                billObj.set("biztype", biztypeObj.getPkValue());

            } else {
                Object bizTypeParam = ParamUtil.getParamObj("0DUM2+6E41IA", "biztype");
                if (Objects.nonNull(bizTypeParam)) {
                    Map<String, String> paramMap = (Map<String, String>) bizTypeParam;
                    billObj.set("biztype", paramMap.getOrDefault("id", "422857170485263360"));
                }
            }
        }
    }

    public static boolean isEnded(DynamicObject obj) {
        // Checks the stored project by id, so an ended status that has not been saved on obj is
        // not seen.
        QFilter projectFilter = new QFilter("id", "=", obj.getPkValue());
        projectFilter.and("bizstatus", "=", SrcBizStatusEnum.ENDED.getVal());

        return QueryServiceHelper.exists("src_project", projectFilter.toArray());
    }

    public static void resetSoureFlow(IFormView view, PropertyChangedArgs args) {
        // Only the first row of the change set is read.
        DynamicObject newBizTypeObj = args.getChangeSet()[0].getDataEntity().getDynamicObject("biztype");
        long newBizTypeId = (newBizTypeObj == null) ? 0l : newBizTypeObj.getLong("id");
        // Without a new biz type, the flow config is left as it is.
        if (newBizTypeId == 0L) {
            return;
        }
        String srctypeField = "srctype";
        // These three forms keep their flow config in srctype2 instead of srctype.
        if ("src_apply".equals(view.getEntityId()) || "src_demand".equals(view.getEntityId()) || "src_demand_comp".equals(view.getEntityId())) {
            srctypeField = "srctype2";
        }
        // Reads the id through the "srctype.id" or "srctype2.id" path as a long, where 0 means no
        // flow config is selected.
        long sourceFlowId = view.getModel().getDataEntity().getLong(new StringBuilder().append(srctypeField).append('.').append("id").toString());


        // 不存在不用维护
        if (sourceFlowId == 0L) {
            return;
        }

        QFilter qfilter = new QFilter("id", "=", sourceFlowId);
        // The current config is kept only if pds_flowconfig has that id and it passes the biz-type
        // filter built for the new biz type; otherwise the field is cleared.
        qfilter.and(ExtFilterUtils.getMultiBaseDataFilter("biztype", newBizTypeId));

        if (QueryServiceHelper.exists("pds_flowconfig", qfilter.toArray())) {
            return;
        }
        view.getModel().setValue(srctypeField, null);

    }

    public static boolean hasBizOpen(Object projectId) {
        // Returns true when any src_bidopen_open entry row has isbizopen set. Rows [false, true]
        // give true; [false, false] or no rows give false; a project with no such component data
        // also gives true.
        DynamicObject compData = TemplateUtil.getComponentData(String.valueOf(projectId), "src_bidopen_open");
        if (null != compData) {
            DynamicObjectCollection cols = compData.getDynamicObjectCollection("entryentity");
            long count = cols.stream().filter(col -> col.getBoolean("isbizopen")).count();
            return count > 0;
        }

        return true;

    }

    /**
     * 复制寻源项目
     *
     * @param projectId
     * @return
     */
    public static ExtPluginContext copyProject(long projectId) {
        // The copy is done by plugins under SrcProjectCopyService's simple name, with that class's
        // full name passed as the last argument. The returned context carries whatever those
        // plugins store in it.
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectId(projectId);
 
		ExtPluginFactory.executeExtplugin(SrcProjectCopyService.class.getSimpleName(), context, false,
				SrcProjectCopyService.class.getName());

        return context;

    }
}
