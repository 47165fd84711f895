/*
 * Creates supplier tender bills (tnd_tenderbill) for sourcing projects and deletes them again.
 * Creation reads header data and bid-document components from src_biddoc, falling back to
 * src_project and, in the change-object variant, src_bidpublish. When merging is requested, it
 * also adds the components of the sourcing list (src_purlist). Supplier scope maps keyed
 * "projectId_supplierId" decide which bills to build and which package or purchase-list ids each
 * one covers. For each key, createTenBill fills an unsaved header, which is then saved. Only after
 * that does createCompData clone, filter and save each component, linking it to the bill's primary
 * key through parentid.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.util.SrcTypeUtil;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.util.TenderSupplierUtils;
import kd.scm.pds.common.util.TndQuoteUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; the two constants are the keys of the map that
 * getPurlistGroupData returns.
 */
public class SrcTenderUtil {

    /**
     * Key for the map from sourcing-list id string to its loaded src_purlist header object.
     */
    private static final String BILLID_OBJ = "billID_obj";

    /**
     * Key for the map from sourcing-list id string to a map of component key to component data.
     */
    private static final String BILLID_COMPKEY = "billID_compKey";

    /**
     * Deletes every tnd_tenderbill whose project is one of the ids of objs, using the standard
     * delete operation. Returns an empty OperationResult when objs yields no ids; if no tender
     * bill matches, an empty id array is passed to the operation.
     */
    public static OperationResult deleteTenderBill(DynamicObject[] objs) {
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return new OperationResult();
        }
        // 判断是否有投标单
        QFilter filter = new QFilter("project", "in", idList);
        // Only ids are needed, so a light query is used instead of loading full bill objects.
        DynamicObjectCollection tenBillRows = QueryServiceHelper.query("tnd_tenderbill", "id", new QFilter[] { filter });
        List<Long> tenBillIdList = DynamicObjectUtil.col2ListId(tenBillRows, "id");
        // 删除所有投标单
        OperateOption option = OperateOption.create();
        // Both option variables are set to the string "true"; together they relax validation and
        // rights checks for this delete call.
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        return OperationServiceHelper.executeOperate("delete", "tnd_tenderbill", tenBillIdList.toArray(new Long[0]), option);
    }

    /**
     * 供应商是否已投标，Yes：已投标，No：未投标
     * 
     * @param obj
     * @return
     */
    public static boolean isSupplierTendered(DynamicObject obj) {
        QFilter filter = new QFilter("project", "=", obj.getPkValue());
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists("tnd_tenderbill", new QFilter[] { filter });
    }

    /**
     * 生成招标供应商入围
     * 
     * @param objs
     */
    @SuppressWarnings("unchecked")
    public static void createTenderBill(DynamicObject[] objs, List<DynamicObject> supColList, boolean mergePurList) {
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return;
        }
        // 获取招标文件单据的数据
        HashMap<String, DynamicObject> billIdObjMap = new HashMap<>(4);
        HashMap<String, Map<String, DynamicObject>> billIdCompKeyMap = new HashMap<>(4);
        // getDocData fills both maps keyed by the id string; an id is added only if its document
        // has at least one component key entry.
        getDocData("src_biddoc", idList, billIdObjMap, billIdCompKeyMap);

        List<Long> notDocDataIdList = new ArrayList<>();
        // Ids whose bid document has no usable components fall back to the project.
        if (billIdCompKeyMap.size() == 0) {
            // This assigns the same list object rather than a copy; the list is only read from
            // here on.
            notDocDataIdList = idList;
        } else {
            for (Long id : idList) {
                Map<String, DynamicObject> compDataMap = billIdCompKeyMap.get(String.valueOf(id));
                if (null == compDataMap) {
                    notDocDataIdList.add(id);
                }
            }
        }
        if (notDocDataIdList.size() > 0) {
            // Project data goes into the same maps, so billIdObjMap and billIdCompKeyMap cover ids
            // from either source.
            getDocData("src_project", notDocDataIdList, billIdObjMap, billIdCompKeyMap);
        }
        // 获取需要合并的寻源清单的数据
        HashMap<String, DynamicObject> purListBillIdObjMap = new HashMap<>(4); // 寻源清单单据主表数据
        HashMap<String, Map<String, DynamicObject>> purListBillIdCompKeyMap = new HashMap<>(4); // 寻源清单单据部件数据

        // Without merging, both sourcing-list maps stay empty, so the later lookups return null
        // and no sourcing-list data is added.
        if (mergePurList) { // 需要做合并
            Map<String, Object> purListGroupDataMap = getPurlistGroupData(idList);
            // The unchecked casts match the HashMap types that getPurlistGroupData stores under
            // these keys.
            if (null != purListGroupDataMap.get(BILLID_COMPKEY)) {
                purListBillIdCompKeyMap = (HashMap<String, Map<String, DynamicObject>>) purListGroupDataMap.get(BILLID_COMPKEY);
            }

            if (null != purListGroupDataMap.get(BILLID_OBJ)) {
                purListBillIdObjMap = (HashMap<String, DynamicObject>) purListGroupDataMap.get(BILLID_OBJ);
            }
        }
        // Reassigned for each supplier key from the current document's issplitdoc flag before it
        // is passed to createCompData.
        boolean isSplitDoc = false;
        Map<String, List<String>> supKeyPackageIdMap = getSupGroupSetByData(objs, supColList);// 供应商对应的分包ID
        // Keys look like "1001_2002", where 1001 is the project id and 2002 the supplier id;
        // keys[0] is used to find every per-project map entry.
        List<String> supKeyList = new ArrayList<>(supKeyPackageIdMap.keySet());

        // 判断投标单已经存在的供应商报价单数据
        Map<String, String> existsQuoteData = SrcQuoteUtil.getExistsQuoteData(idList, "tnd_tenderbill");
        // A key already present in existsQuoteData is skipped, so a supplier that already has a
        // quote on tnd_tenderbill gets no second bill.
        for (String supKey : supKeyList) {
            if (null != existsQuoteData.get(supKey)) {
                continue;
            }
            Object[] keys = CommonUtil.str2objs(supKey, "_");
            if (keys.length < 1) {
                continue;
            }
            String billId = keys[0].toString();
            DynamicObject billObj = billIdObjMap.get(billId);
            if (null == billObj) {
                continue;
            }
            // The project id is also used as a src_purlist id; if no sourcing list has that id,
            // the supplier key is skipped.
            DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlist", "managetype", new QFilter[] { new QFilter("id", "=", Long.parseLong(billId)) });// 从寻源清单获取管理方式
            if (null == purlistObj) {
                continue;
            }
            String manageType = purlistObj.getString("managetype");
            isSplitDoc = billObj.getBoolean("issplitdoc");// 是否拆分单文件
            Map<String, DynamicObject> compKeyObjMap = billIdCompKeyMap.get(billId);
            List<String> pkgOrPurListidList = supKeyPackageIdMap.get(supKey);// 获取附加采购清单ID
            // Passing null change objects means createTenBill copies no remark.
            DynamicObject tenBill = createTenBill(supKey, billObj, null); // 创建投标单

            // 获取组件key,把合并和不合并的组件都包含进去
            DynamicObject template = tenBill.getDynamicObject("template");
            // The set joins the components kept by getDocData with those listed in the template
            // entries for the new bill's template, which may be unset.
            Set<String> compKeySet = new HashSet<>(compKeyObjMap.keySet());
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(billObj, template, false);
            compKeySet.addAll(compKeyList);
            // 初始化子单据数据
            TemplateUtil.createTplEntryData(billObj, tenBill, compKeySet, false);
            // 再初始化子寻源清单单据子单据数据
            DynamicObject purListData = purListBillIdObjMap.get(billId);
            if (null != purListData) {
                // Sourcing-list template entries are added after the document's own entries, using
                // the third argument true.
                TemplateUtil.createTplEntryData(purListData, tenBill, true);
            }

            // The header is saved first so its primary key exists before components refer to it;
            // components are created only when the save returns at least one object.
            Object[] tenObjs = SaveServiceHelper.save(new DynamicObject[] { tenBill });
            if (tenObjs.length > 0) {
                Map<String, DynamicObject> purListCompKeyObjMap = purListBillIdCompKeyMap.get(billId);
                if (null != purListCompKeyObjMap) {
                    // A copy is merged so the map stored in billIdCompKeyMap for this project is
                    // not changed for other suppliers of the same project.
                    compKeyObjMap = new HashMap<>(compKeyObjMap);
                    compKeyObjMap.putAll(purListCompKeyObjMap);
                }
                // In this variant the id list always comes from the package map, even when
                // manageType is "3".
                createCompData(tenBill, pkgOrPurListidList, compKeyObjMap, isSplitDoc, manageType);
            }
        }
    }

    /**
     * Variant used for bid changes. Supplier keys come from both getSupGroupSet (non-"3" projects,
     * package ids) and getSupMatGroupSet ("3" projects, purchase-list ids). When bidChangeObjs is
     * non-empty, the supplier components and the bill remark come from the change objects instead
     * of the projects.
     */
    public static void createTenderBill(DynamicObject[] objs, boolean mergePurList, DynamicObject[] bidChangeObjs) {
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return;
        }
        // 获取招标文件单据的数据
        HashMap<String, DynamicObject> billIdObjMap = new HashMap<>(4);
        HashMap<String, Map<String, DynamicObject>> billIdCompKeyMap = new HashMap<>(4);
        getDocData("src_biddoc", idList, billIdObjMap, billIdCompKeyMap);

        List<Long> notDocDataIdList = new ArrayList<>();
        if (billIdCompKeyMap.size() == 0) {
            notDocDataIdList = idList;
        } else {
            for (Long id : idList) {
                Map<String, DynamicObject> compDataMap = billIdCompKeyMap.get(String.valueOf(id));
                if (null == compDataMap) {
                    notDocDataIdList.add(id);
                }
            }
        }
        if (notDocDataIdList.size() > 0) {
            // Ids without document components are loaded from src_project first.
            getDocData("src_project", notDocDataIdList, billIdObjMap, billIdCompKeyMap);
        }
        if (notDocDataIdList.size() > 0) {
            // The same ids are then loaded from src_bidpublish; because getDocData uses put, a
            // bid-publication entry replaces a project entry with the same id.
            getDocData("src_bidpublish", notDocDataIdList, billIdObjMap, billIdCompKeyMap);
        }
        // 获取需要合并的寻源清单的数据
        HashMap<String, DynamicObject> purListBillIdObjMap = new HashMap<>(4); // 寻源清单单据主表数据

        HashMap<String, Map<String, DynamicObject>> purListBillIdCompKeyMap = new HashMap<>(4); // 寻源清单单据部件数据
        if (mergePurList) { // 需要做合并
            Map<String, Object> purListGroupDataMap = getPurlistGroupData(idList);
            if (null != purListGroupDataMap.get(BILLID_COMPKEY)) {
                purListBillIdCompKeyMap = (HashMap<String, Map<String, DynamicObject>>) purListGroupDataMap.get(BILLID_COMPKEY);
            }
            if (null != purListGroupDataMap.get(BILLID_OBJ)) {
                purListBillIdObjMap = (HashMap<String, DynamicObject>) purListGroupDataMap.get(BILLID_OBJ);
            }
        }
        boolean isSplitDoc = false;
        Map<String, List<String>> supKeyPackageIdMap = getSupGroupSet(objs, bidChangeObjs);// 供应商对应的分包ID
        Map<String, List<String>> supKeyPurListIdMap = getSupMatGroupSet(objs, bidChangeObjs);// 供应商对应的物料ID

        List<String> supKeyList = new ArrayList<>();
        supKeyList.addAll(supKeyPackageIdMap.keySet());
        // Each helper handles only objs of its own manage type, so one project contributes keys
        // from only one of the two maps.
        supKeyList.addAll(supKeyPurListIdMap.keySet());

        // 判断投标单已经存在的供应商报价单数据
        Map<String, String> existsQuoteData = SrcQuoteUtil.getExistsQuoteData(idList, "tnd_tenderbill");
        for (String supKey : supKeyList) {
            if (null != existsQuoteData.get(supKey)) {
                continue;
            }
            Object[] keys = CommonUtil.str2objs(supKey, "_");
            if (keys.length < 1) {
                continue;
            }
            String billId = keys[0].toString();
            DynamicObject billObj = billIdObjMap.get(billId);
            if (null == billObj) {
                continue;
            }
            DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlist", "managetype", new QFilter[] { new QFilter("id", "=", Long.parseLong(billId)) });// 从寻源清单获取管理方式
            if (null == purlistObj) {
                continue;
            }
            boolean isItemSup = false;
            String manageType = purlistObj.getString("managetype");
            // With managetype "3", the ids passed to createCompData are purchase-list ids from
            // supKeyPurListIdMap; otherwise they are package ids.
            if ("3".equals(manageType)) {
                isItemSup = true;
            }
            isSplitDoc = billObj.getBoolean("issplitdoc");// 是否拆分单文件
            Map<String, DynamicObject> compKeyObjMap = billIdCompKeyMap.get(billId);
            List<String> pkgOrPurListidList = null;
            if (isItemSup) {
                pkgOrPurListidList = supKeyPurListIdMap.get(supKey);// 获取附加采购清单ID
            } else {
                pkgOrPurListidList = supKeyPackageIdMap.get(supKey);// 获取附加采购清单ID
            }
            // When change objects are given, the remark of the first one is copied onto the new
            // bill.
            DynamicObject tenBill = createTenBill(supKey, billObj, bidChangeObjs); // 创建投标单

            // 获取组件key,把合并和不合并的组件都包含进去
            DynamicObject template = tenBill.getDynamicObject("template");
            Set<String> compKeySet = new HashSet<>(compKeyObjMap.keySet());
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(billObj, template, false);
            compKeySet.addAll(compKeyList);
            // 初始化投标报价单数据
            TemplateUtil.createTplEntryData(billObj, tenBill, compKeySet, false);
            // 再初始化子清单单据子单据数据
            DynamicObject purListData = purListBillIdObjMap.get(billId);
            if (null != purListData) {
                TemplateUtil.createTplEntryData(purListData, tenBill, true);
            }

            // As in the other variant, the header is saved before components so they can reference
            // its key.
            Object[] tenObjs = SaveServiceHelper.save(new DynamicObject[] { tenBill });
            if (tenObjs.length > 0) {
                Map<String, DynamicObject> purListCompKeyObjMap = purListBillIdCompKeyMap.get(billId);
                if (null != purListCompKeyObjMap) {
                    // This is copied before merging so the shared per-project map is not changed.
                    compKeyObjMap = new HashMap<>(compKeyObjMap);
                    compKeyObjMap.putAll(purListCompKeyObjMap);
                }
                createCompData(tenBill, pkgOrPurListidList, compKeyObjMap, isSplitDoc, manageType);
            }
        }
    }

    /**
     * 获取招标文件单据的数据和包含的组件
     */
    private static void getDocData(String entityKey, List<Long> idList, HashMap<String, DynamicObject> billIdObjMap,
                                   HashMap<String, Map<String, DynamicObject>> billIdCompKeyMap) {
        QFilter idFilter = new QFilter("id", "in", idList);
        // org, stopbiddate and issplitdoc are selected because createTenBill and the callers read
        // them from the returned header object.
        String selectFields = "id,template,issplitdoc,ismustapply,srctype,org,stopbiddate,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject";
        DynamicObject[] bidDocObjs = BusinessDataServiceHelper.load(entityKey, selectFields, new QFilter[] { idFilter });

        if (bidDocObjs == null || bidDocObjs.length == 0) {
            return;
        }
        for (DynamicObject obj : bidDocObjs) {
            Map<String, DynamicObject> compKeyObjMap = new HashMap<>(4);
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj);
            boolean isSplitDoc = obj.getBoolean("issplitdoc");// 是否拆分单文件
            for (String compKey : compKeyList) {
                DynamicObject compObj = null;
                // With issplitdoc false, src_biddoc_tnd is first stored as null, so the fallback
                // below can fill it.
                if (compKey.equals("src_biddoc_tnd")) {// 拆分单文件时才获取招标数据
                    if (isSplitDoc) {
                        compObj = TemplateUtil.getCompData(obj, "src_biddoc_tnd");
                    }
                } else if (compKey.equals("src_biddoc_src")) {
                    compObj = TemplateUtil.getCompData(obj, "src_biddoc_src");
                } else {
                    continue;
                }
                compKeyObjMap.put(compKey, compObj);
            }
            DynamicObject srcDocObj = compKeyObjMap.get("src_biddoc_src");
            // The fallback reuses the same object, so both keys then point to one instance.
            if (null == compKeyObjMap.get("src_biddoc_tnd") && null != srcDocObj) {
                compKeyObjMap.put("src_biddoc_tnd", srcDocObj);
            }
            // A key that maps to null still counts toward the size, so a bill whose components are
            // all null is still added; createCompData later skips null values.
            if (compKeyObjMap.size() > 0) {
                billIdObjMap.put(obj.getPkValue().toString(), obj);
                billIdCompKeyMap.put(obj.getPkValue().toString(), compKeyObjMap);
            }
        }
    }

    /**
     * 直接从供应商集合清单获取供应商信息
     * 
     * @param objs
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getSupGroupSetByData(DynamicObject[] objs, List<DynamicObject> supList) {
        // 供应商加包id
        Map<String, List<String>> supKeyPackageIdMap = new HashMap<>(8);
        for (DynamicObject obj : objs) {
            boolean isItemSup = false;
            String manageType = obj.getString("managetype");
            if ("3".equals(manageType)) {
                isItemSup = true;
            }
            if (!isItemSup) {// 是否按行项目寻源
                // 招标文件是否必须申请参与
                DynamicObject bidDocObj = QueryServiceHelper.queryOne("src_biddoc", "ismustapply",
                                new QFilter[] { new QFilter("id", "=", Long.parseLong(obj.getPkValue().toString())) });
                // If no bid document matches the project id, participation is treated as not
                // requiring an application.
                boolean isMustApply = null != bidDocObj && bidDocObj.getBoolean("ismustapply");

                for (DynamicObject col : supList) {
                    boolean isDiscard = col.getBoolean("isdiscard");
                    if (isDiscard) {
                        continue;
                    }
                    DynamicObject supplier = col.getDynamicObject("supplier");
                    DynamicObject packageObj = col.getDynamicObject("package");
                    if (null == supplier) {
                        continue;
                    }
                    // 寻源供应商范围：必须申请参与：邀请并且确认；选择性参与，邀请
                    if (isMustApply) {
                        // When application is required, a row must be invited and also either
                        // confirmed or marked as purchasing agent; otherwise being invited is
                        // enough.
                        if (!col.getBoolean("isinvite") || (!col.getBoolean("isconfirm") && !col.getBoolean("ispuragent"))) {
                            continue;
                        }
                    } else {
                        if (!col.getBoolean("isinvite")) {
                            continue;
                        }
                    }
                    StringBuilder groupSb = new StringBuilder();
                    groupSb.append(obj.getPkValue()).append('_').append(supplier.getPkValue());
                    // Lists accumulate per key: one supplier on rows for packages A and B gives
                    // ["A", "B"], with no deduplication.
                    List<String> packageIdList = supKeyPackageIdMap.get(groupSb.toString());
                    if (null == packageIdList) {
                        packageIdList = new ArrayList<>();
                    }
                    if (null != packageObj) {
                        packageIdList.add(packageObj.getPkValue().toString());
                    } else {// 未指定分包时获取项目下的所有分包
                        // For a row without a package, every package of the project in
                        // src_packagef7 is added, so the same package id can appear twice for one
                        // supplier.
                        QFilter qFilter = new QFilter("project.id", "=", obj.getPkValue());
                        DynamicObject[] packageObjs = BusinessDataServiceHelper.load("src_packagef7", "package", new QFilter[] { qFilter });
                        for (DynamicObject tempObj : packageObjs) {
                            DynamicObject pakObj = tempObj.getDynamicObject("package");
                            if (pakObj != null) {
                                packageIdList.add(pakObj.getPkValue().toString());
                            }
                        }
                    }
                    supKeyPackageIdMap.put(groupSb.toString(), packageIdList);
                }
            }
        }
        return supKeyPackageIdMap;
    }

    /**
     * 获取单据包含的供应商，并按照供应商分组的map
     * 
     * @param objs
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getSupGroupSet(DynamicObject[] objs, DynamicObject[] bidChangeObjs) {
        // 供应商加包id
        Map<String, List<String>> supKeyPackageIdMap = new HashMap<>(8);
        // i indexes bidChangeObjs in step with objs.
        int i = 0;
        boolean isChangeObj = false;
        for (DynamicObject obj : objs) {
            boolean isItemSup = false;
            String manageType = obj.getString("managetype");
            if ("3".equals(manageType)) {
                isItemSup = true;
            }
            if (!isItemSup) {// 是否按行项目寻源
                String entityKey = obj.getDynamicObjectType().getName();
                DynamicObject compObj = null;
                boolean hasNode = SrcBidCompTplUtil.hasNode(obj, "src_selectsupplier");
                if (bidChangeObjs != null && bidChangeObjs.length > 0) {
                    // With change objects, hasNode is forced to false, so the publishstatus filter
                    // below does not apply to change rows.
                    hasNode = false;
                    isChangeObj = true;
                    // This needs bidChangeObjs to have an entry at every index of objs that
                    // reaches this line.
                    compObj = TemplateUtil.getCompData(bidChangeObjs[i], "src_invitesupplier_chg");
                } else if (hasNode || "src_selectsupplier".equals(entityKey)) {
                    compObj = TemplateUtil.getCompData(obj, "src_supplier_select");
                } else {
                    compObj = TemplateUtil.getCompData(obj, "src_supplier_invite");
                }
                if (null != compObj) {
                    // 招标文件是否必须申请参与
                    DynamicObject bidDocObj = QueryServiceHelper.queryOne("src_biddoc", "ismustapply",
                                    new QFilter[] { new QFilter("id", "=", Long.parseLong(obj.getPkValue().toString())) });
                    boolean isMustApply = null != bidDocObj && bidDocObj.getBoolean("ismustapply");
                    DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entrysupplier");
                    for (DynamicObject col : cols) {
                        boolean isDiscard = col.getBoolean("isdiscard");
                        if (isDiscard) {
                            continue;
                        }
                        // The isaptitude "2" filter applies only when no change objects were used;
                        // isChangeObj, once set, stays true for the rest of the loop.
                        if (!isChangeObj) {
                            String isAptitude = col.getString("isaptitude");
                            if ("2".equals(isAptitude)) {
                                continue;
                            }
                        }
                        DynamicObject supplier = col.getDynamicObject("supplier");
                        DynamicObject packageObj = col.getDynamicObject("package");
                        if (null == supplier) {
                            continue;
                        }
                        // 寻源供应商范围：必须申请参与：邀请并且确认；选择性参与，邀请
                        if (isMustApply) {
                            if (!col.getBoolean("isinvite") || (!col.getBoolean("isconfirm") && !col.getBoolean("ispuragent"))) {
                                continue;
                            }
                        } else {
                            if (!col.getBoolean("isinvite")) {
                                continue;
                            }
                        }
                        // For select-supplier components, rows with publishstatus "B" are left
                        // out.
                        if (hasNode || "src_selectsupplier".equals(entityKey)) {
                            String publishStatus = col.getString("publishstatus");
                            if ("B".equals(publishStatus)) {
                                continue;
                            }
                        }
                        StringBuilder groupSb = new StringBuilder();
                        groupSb.append(obj.getPkValue()).append('_').append(supplier.getPkValue());
                        List<String> packageIdList = supKeyPackageIdMap.get(groupSb.toString());
                        if (null == packageIdList) {
                            packageIdList = new ArrayList<>();
                        }
                        if (null != packageObj) {
                            packageIdList.add(packageObj.getPkValue().toString());
                        } else {// 未指定分包时获取项目下的所有分包
                            QFilter qFilter = new QFilter("project.id", "=", obj.getPkValue());
                            DynamicObject[] packageObjs = BusinessDataServiceHelper.load("src_packagef7", "package", new QFilter[] { qFilter });
                            for (DynamicObject tempObj : packageObjs) {
                                DynamicObject pakObj = tempObj.getDynamicObject("package");
                                if (pakObj != null) {
                                    packageIdList.add(pakObj.getPkValue().toString());
                                }
                            }
                        }
                        supKeyPackageIdMap.put(groupSb.toString(), packageIdList);
                    }
                }
            }
            // i advances for every obj, including "3" projects, so bidChangeObjs[i] stays aligned
            // with objs.
            i++;
        }
        return supKeyPackageIdMap;
    }

    /**
     * 按行项目寻源时获取供应商对应的采购清单，并按照供应商分组的map
     * 
     * @param objs
     * @return
     */
    @SuppressWarnings({ "unchecked" })
    public static Map<String, List<String>> getSupMatGroupSet(DynamicObject[] objs, DynamicObject[] bidChangeObjs) {
        // 供应商加采购清单id
        Map<String, List<String>> supKeyPurListIdMap = new HashMap<>(8);
        // i indexes bidChangeObjs in step with objs.
        int i = 0;
        for (DynamicObject obj : objs) {
            boolean isItemSup = false;
            String manageType = obj.getString("managetype");
            if ("3".equals(manageType)) {
                isItemSup = true;
            }

            if (isItemSup) {// 是否按行项目寻源
                DynamicObject compObj = null;
                if (bidChangeObjs != null && bidChangeObjs.length != 0) {
                    compObj = TemplateUtil.getCompData(bidChangeObjs[i], "src_itemsupplier_chg");
                } else {
                    compObj = TemplateUtil.getCompData(obj, "src_itemsupplier");
                }
                if (null != compObj) {
                    Set<String> invalidSupplierIds = PdsAptitudeUtils.getAptitudeInvalidSupplierIds(SrmCommonUtil.getPkValue(obj), manageType);
                    DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject col : cols) {
                        DynamicObjectCollection supplierCols = col.getDynamicObjectCollection("supplier");
                        if (null == supplierCols) {
                            continue;
                        }
                        DynamicObject purlistObj = col.getDynamicObject("purlist");
                        for (DynamicObject supplierCol : supplierCols) {
                            StringBuilder groupSb = new StringBuilder();
                            // Each element of the multi-value field holds the referenced supplier
                            // under fbasedataid; elements that are not a DynamicObject are
                            // skipped.
                            Object supObj = supplierCol.get("fbasedataid");
                            if (!(supObj instanceof DynamicObject)) {
                                continue;
                            }
                            if (null != invalidSupplierIds && invalidSupplierIds.size() > 0 && invalidSupplierIds.contains(((DynamicObject) supObj).getPkValue().toString())) {
                                continue;
                            }
                            groupSb.append(obj.getPkValue()).append('_').append(((DynamicObject) supObj).getPkValue());
                            List<String> purListIdList = supKeyPurListIdMap.get(groupSb.toString());
                            if (null == purListIdList) {
                                purListIdList = new ArrayList<>();
                            }
                            // The same purchase-list id can be added twice if two rows share a
                            // purlist and a supplier.
                            purListIdList.add(purlistObj.getPkValue().toString());
                            supKeyPurListIdMap.put(groupSb.toString(), purListIdList);
                        }
                    }
                }
            }
            i++;
        }
        return supKeyPurListIdMap;
    }

    /**
     * 获取寻源清单需要合并的单据的数据
     * 
     * @param idList
     * @return
     */
    private static Map<String, Object> getPurlistGroupData(List<Long> idList) {
        QFilter filter = new QFilter("id", "in", idList);
        Map<String, Object> purListDataMap = new HashMap<>(2);
        Map<String, DynamicObject> billIdObjMap = new HashMap<>(4);// 存放寻源清单头数据
        Map<String, Map<String, DynamicObject>> billIdCompKeyMap = new HashMap<>(4);// 寻源清单各种组件的数据
        DynamicObject[] purListObjs = BusinessDataServiceHelper.load("src_purlist",
                        "id,template,ismustapply,managetype,isitemsupplier,stopbiddate,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject",
                        new QFilter[] { filter });
        for (DynamicObject obj : purListObjs) {
            Map<String, DynamicObject> compKeyObjMap = new HashMap<>(4);
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj);
            for (String compKey : compKeyList) {
                DynamicObject compObj = TemplateUtil.getCompData(obj, compKey);
                if (null == compObj) {
                    continue;
                }
                compKeyObjMap.put(compKey, compObj);
            }
            billIdObjMap.put(obj.getPkValue().toString(), obj);
            // putIfAbsent keeps the first component map if the same id string is seen again.
            billIdCompKeyMap.putIfAbsent(obj.getPkValue().toString(), compKeyObjMap);
        }
        purListDataMap.put(BILLID_OBJ, billIdObjMap);
        purListDataMap.put(BILLID_COMPKEY, billIdCompKeyMap);
        return purListDataMap;
    }

    /**
     * 创建投标单主表的数据
     * 
     * @param supGroup
     * @return
     */
    private static DynamicObject createTenBill(String supGroup, DynamicObject billObj, DynamicObject[] bidChangeObjs) {
        // 为创建的投标单主表创建数据
        DynamicObject tenBill = BusinessDataServiceHelper.newDynamicObject("tnd_tenderbill");
        Object[] keys = CommonUtil.str2objs(supGroup, "_");
        if (keys.length < 2) {
            return tenBill;
        }
        String billId = String.valueOf(keys[0]);
        String supId = String.valueOf(keys[1]);
        // 预先设置投标单主键id
        ORMUtil.setPrimaryKey(tenBill);
        String billNo = CodeRuleServiceHelper.getNumber("tnd_tenderbill", tenBill, null);
        tenBill.set("billno", billNo);
        // 招标类型
        QFilter filter = new QFilter("id", "=", Long.parseLong(billId));
        // The template follows the project's srctype; if no project or no template is found, the
        // template field stays unset.
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "srctype", new QFilter[] { filter });
        if (null != projectObj) {
            // 根据寻源类型寻找对应的模板
            DynamicObject template = SrcTypeUtil.getTemplateBySrcType(projectObj.get("srctype"), "tnd_tenderbill");
            if (null != template) {
                tenBill.set("template", template);
            }
        }
        DynamicObject org = billObj.getDynamicObject("org");
        // A missing org is stored as 0L.
        tenBill.set("org", null == org ? 0L : org.getPkValue());
        tenBill.set("supplier", supId);
        // 供应商对应的类型
        String supType = SupplierUtil.getSupType(billObj);
        tenBill.set("suppliertype", supType);
        // 供应商对应的业务伙伴
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supId, supType);
        if (null != supplier) {
            DynamicObject bizPartner = SupplierUtil.getBizPartner(supplier.getPkValue(), supType);
            if (null != bizPartner) {
                tenBill.set("bizpartner", bizPartner.getPkValue());
            }
        }
        tenBill.set("project", billId);
        tenBill.set("creator", RequestContext.get().getCurrUserId());
        Date now = TimeServiceHelper.now();
        // 投标截止时间
        Date deadLine = null == billObj.getDate("stopbiddate") ? SrcDateUtils.getMaxDate() : billObj.getDate("stopbiddate");
        tenBill.set("deadline", deadLine);
        // isadd is copied only when a sourcing list has the same id as billObj.
        DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlist", "id,isadd",
                        new QFilter[] { new QFilter("id", "=", billObj.getPkValue()) });
        if (purlistObj != null) {
            tenBill.set("isadd", purlistObj.getBoolean("isadd"));
        }
        tenBill.set("createtime", now);
        tenBill.set("billstatus", BillStatusEnum.SAVE.getVal());
        // 设置为处理中
        tenBill.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        tenBill.set("isneedbiddoc", billObj.getBoolean("srctype.isneedbiddoc"));
        if (bidChangeObjs != null && bidChangeObjs.length > 0) {
            tenBill.set("remark", bidChangeObjs[0].getString("remark"));
        }

        // 授权代理的授权相关的数据
        SupplierUtil.setIsPurAgent(tenBill, Long.parseLong(billId), Long.parseLong(supId));
        SupplierUtil.setSupplierUser(tenBill, Long.parseLong(billId), Long.parseLong(supId));
        // 以招标主表数据为蓝本
        TndQuoteUtil.copyDynamicObjectValueByTarget(billObj, tenBill);
        return tenBill;
    }

    /**
     * For each non-null component, it clones the data and points it at the bill through parentid,
     * entitykey and pentitykey, with origin "2". It then rebuilds the entry rows by filtering the
     * source rows by idList and manageType, and saves the component. Components other than
     * src_biddoc_tnd and src_biddoc_src also get cost details from the source rows. A null idList
     * turns off the id-based row filters.
     */
    private static void createCompData(DynamicObject tenBill, List<String> idList, Map<String, DynamicObject> compKeyObjMap, boolean isSplitDoc, String manageType) {

        String supType = tenBill.getString("suppliertype");
        long supplierId = tenBill.getLong("supplier");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supType);
        // The supplier's taxrate reference serves as the default tax item for rows that have none.
        DynamicObject supTaxItemObj = supplier.getDynamicObject("taxrate");// 默认税率
        boolean isByPackage = "2".equals(manageType);
        // isByPackage is true only for managetype "2"; the returned map gives, per supplier or
        // package key, the purchase-list ids the invitation allows.
        Map<String, Set<Long>> supPurListIdSetMap = TenderSupplierUtils.getSupplier_PurlistIdSet("src_supplierinvite", tenBill.getLong("project"), supplierId, isByPackage);

        // The project id is used as a src_purlist id; compKeys holds the standard component keys
        // of that sourcing list's template.
        DynamicObject purlistObj = BusinessDataServiceHelper.loadSingle(tenBill.getLong("project"), "src_purlist");
        List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(purlistObj);
        Set<String> purlistCompKeys = TemplateUtil.getPurListCompKeySet();
        // These two components are removed from the set, so their rows are never limited by the
        // invitation scope.
        purlistCompKeys.remove("src_purlistbizitem");
        purlistCompKeys.remove("src_purlist_item");

        for (Map.Entry<String, DynamicObject> compEntry : compKeyObjMap.entrySet()) {
            DynamicObject compData = compEntry.getValue();
            if (null == compData) {
                continue;
            }
            String compKey = compEntry.getKey();
            DynamicObject newCompData = (DynamicObject) OrmUtils.clone(compData, false, true);
            newCompData.set("parentid", tenBill.getPkValue());
            newCompData.set("entitykey", compKey);
            newCompData.set("pentitykey", tenBill.getDynamicObjectType().getName());
            newCompData.set("origin", "2");
            // This fills itementity on the clone before its entryentity rows are rebuilt.
            setOtherCompEntryData(compKey, tenBill, newCompData);

            DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection cols = compData.getDynamicObjectCollection("entryentity");
            // The new entry collection is emptied, then refilled only with rows that pass the
            // filters below.
            newCols.clear();
            for (DynamicObject col : cols) {
                // For managetype "3", rows of components other than the two bid-document
                // components and src_purlistbizitem are kept only if their purlist is in idList;
                // rows without a purlist object are skipped.
                if ("3".equals(manageType)) {
                    if (!StringUtils.equals(compKey, "src_biddoc_tnd") && !StringUtils.equals(compKey, "src_biddoc_src") && !StringUtils.equals(compKey, "src_purlistbizitem")) {// 单据头组件
                        Object purListObj = col.get("purlist");
                        if (!(purListObj instanceof DynamicObject)) {
                            continue;
                        }
                        String purlistId = ((DynamicObject) purListObj).getPkValue().toString();
                        if (null != idList && !idList.contains(purlistId)) {// 寻源清单是否包含在选择的清单集合
                            continue;
                        }
                    }

                } else {
                    // 带出包
                    Object packageObj = col.get("package");
                    // Rows whose package value is a String are skipped; rows with no package at
                    // all pass this filter.
                    if ((packageObj instanceof String)) {
                        continue;
                    }
                    DynamicObject packageDyObj = (DynamicObject) packageObj;
                    // 如果组件进行了包筛选
                    if (null != packageObj) {
                        String packageName = packageDyObj.getString("packagename");
                        // 单据头组件
                        if (null != idList && !idList.contains(packageDyObj.getPkValue().toString()) && !StringUtils.equals(packageName, "ByItem")) {
                            continue;
                        }
                    }
                    //需要根据供应商修订参与范围生成投标单明细报价项
                    if (purlistCompKeys.contains(compKey)) {
                    	String supPkgKey = PdsCommonUtils.getSup_Pkg_Key(col, isByPackage,PdsCommonUtils.object2Long(supplierId),0l);
                    	Set<Long> purlistIds = supPurListIdSetMap.get(supPkgKey);
                    	// A row is dropped only when the invitation set for its key is non-empty
                    	// and lacks the row id; a missing or empty set keeps the row.
                    	if(null!= purlistIds && purlistIds.size()>0 && !purlistIds.contains(col.getLong("id"))) {
                    		continue;
                    	}
                    }
                    
                }
                DynamicObject newCol = (DynamicObject) OrmUtils.clone(col, true, true);
                newCol.set("supplier", supplierId);
                // suppliername is set only when the component's extend name is one of the sourcing
                // list template's component keys.
                if (compKeys.contains(compData.getDataEntityType().getExtendName())) {// 标准组件
                    newCol.set("suppliername", supplier.getString("name"));
                }
                newCol.set("supplier_id", supplierId);
                newCol.set("billtype", "2");
                newCol.set("compkey", compKey);
                // 针对招标组件以外的组件设置值
                if (!StringUtils.equals(compKey, "src_biddoc_tnd") && !StringUtils.equals(compKey, "src_biddoc_src")) {
                    String turns = newCol.getString("turns");
                    if (null == turns || turns.trim().length() == 0) {
                        newCol.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
                    }
                    if (null != supTaxItemObj && null == newCol.getDynamicObject("taxitem")) {
                        newCol.set("taxitem", supTaxItemObj.getPkValue());
                        newCol.set("taxitem_id", supTaxItemObj.getPkValue());
                        BigDecimal taxRateVal = supTaxItemObj.getBigDecimal("taxrate");
                        newCol.set("taxrate", taxRateVal);
                    }
                    newCol.set("costdetail", "0");
                }
                if (StringUtils.equals(compKey, "src_biddoc_tnd")) {// 是否拆分单文件，招标文件加入附件
                    // Bid-document attachment and note are cleared on the copy; packfilename is
                    // also cleared unless documents are split.
                    newCol.set("bidattach", null);
                    newCol.set("packnote", "");
                    if (!isSplitDoc) {
                        newCol.set("packfilename", null);
                    }
                }
                if (StringUtils.equals(compKey, "src_biddoc_src") || StringUtils.equals(compKey, "src_biddoc_tnd")) {// 记录来源分录ID
                    // srcentryid keeps the primary key of the source row, so each copied
                    // bid-document row points back to its origin.
                    newCol.set("srcentryid", col.getPkValue());
                }
                newCols.add(newCol);
            }
            // Each component is saved on its own, right after its rows are built.
            SaveServiceHelper.save(new DynamicObject[] { newCompData });

            if (!StringUtils.equals(compKey, "src_biddoc_tnd") && !StringUtils.equals(compKey, "src_biddoc_src")) {// 这两个组件不生成成本明细
                // Cost details are handled from the original rows in cols, not from the cloned
                // rows.
                PdsCostDetailUtils.handleCostDetail("src_costdetail", cols, true);
            }
        }
    }

    /**
     * Only src_purlist_item is affected: every itementity row gets the bill's project and
     * supplier, in both the reference field and its _id field. Other component keys are left
     * unchanged.
     */
    private static void setOtherCompEntryData(String compKey, DynamicObject tenderObj, DynamicObject newCompData) {
        if ("src_purlist_item".equals(compKey)) {
            Object project = tenderObj.get("project");
            Object supplier = tenderObj.get("supplier");
            DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("itementity");
            for (DynamicObject col : newCols) {
                col.set("itemsupplier", supplier);
                col.set("itemsupplier_id", supplier);

                col.set("itemproject", project);
                col.set("itemproject_id", project);
            }
        }
    }
}
