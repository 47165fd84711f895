/*
 * Creates, checks for and deletes quotation bills ("tnd_quotebill") for sourcing projects loaded
 * as "src_purlist". The two create methods load each project's template components and group
 * suppliers into "projectId_supplierId" keys. They skip keys that already have a bill per
 * getExistsQuoteData, then for each remaining key createQuoBill builds and saves the bill header
 * and createCompData clones the project's component rows, filtered to that supplier's packages or
 * purchase lines. The existence check only matches when a group key has exactly this
 * project_supplier form, and createQuoBill splits the same key on "_" to get both IDs.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.util.TenderSupplierUtils;
import kd.scm.pds.common.util.TndQuoteUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报价单工具类
 *
 */
public class SrcQuoteUtil {

    /**
     * Deletes every quotation bill whose project is one of the given objects' ids, running the
     * "delete" operation with the ignoreValidation and ishasright option variables set to "true";
     * when objs yields no ids it returns an empty OperationResult without querying.
     */
    public static OperationResult deleteQuoteBill(DynamicObject[] objs) {
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return new OperationResult();
        }
        QFilter filter = new QFilter("project", "in", idList);
        // Only bill ids are fetched; if none match, the delete operation is still called, with an
        // empty id array.
        DynamicObjectCollection quoBillCols = QueryServiceHelper.query("tnd_quotebill", "id", new QFilter[] {filter});
        List<Long> quoBillIdList = DynamicObjectUtil.col2ListId(quoBillCols, "id");

        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        return OperationServiceHelper.executeOperate("delete", "tnd_quotebill", quoBillIdList.toArray(new Long[] {}),
            option);
    }

    /**
     * 判断是否已经产生过报价,已经生成报价不包括已保存
     *
     * @param obj 项目
     * @return 是否生成过报价
     */
    public static boolean isSupplierQuoted(DynamicObject obj) {
        // Every bill except saved ones counts, so submitted (for example competitive) bills make
        // the project count as quoted.
        QFilter filter = new QFilter("project", "in", obj.getPkValue());
        filter.and("billstatus", "!=", BillStatusEnum.SAVE.getVal());
        return QueryServiceHelper.exists("tnd_quotebill", new QFilter[] {filter});
    }

    /**
     * 按指定的供应商集合生成报价单，已存在报价单的供应商跳过
     */
    public static void createQuoteBillBySupCol(DynamicObject[] objs, List<DynamicObject> supColList) {

        // An empty id list exits before any load, so nothing is created.
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", idList);
        Map<String, DynamicObject> billIdObjMap = new HashMap<>(4);
        Map<String, Map<String, DynamicObject>> billIdCompKeyMap = new HashMap<>(4);
        String selectFields =
            "id,template,org,ismustapply,managetype,isitemsupplier,stopbiddate,isadd,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject,sourcetype.number,srctype.id,projectf7.isviepush,projectf7.opentype";
        // Only the listed fields are loaded; the tplentry fields are the ones TemplateUtil reads
        // to resolve each project's components.
        DynamicObject[] purListObjs = BusinessDataServiceHelper.load("src_purlist", selectFields, new QFilter[] {filter});
        for (DynamicObject obj : purListObjs) {
            // key组件标识，value对应组件数据
            Map<String, DynamicObject> compKeyObjMap = new HashMap<>(4);
            // Components whose data resolves to null are left out of the map, so no quote
            // component is later cloned for them.
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj);
            for (String compKey : compKeyList) {
                DynamicObject compObj = TemplateUtil.getCompData(obj, compKey);
                if (null == compObj) {
                    continue;
                }
                compKeyObjMap.put(compKey, compObj);
            }
            // Both maps are keyed by the project id as a string, because the id is later recovered
            // as text from the first part of a group key.
            billIdObjMap.put(obj.getPkValue().toString(), obj);
            billIdCompKeyMap.putIfAbsent(obj.getPkValue().toString(), compKeyObjMap);
        }
        // 供应商+包对应的每个采购申请行
        Map<String, List<String>> supKeyPackageIdMap = SrcTenderUtil.getSupGroupSetByData(purListObjs, supColList);
        // Groups here come only from the supplied supplier collection, matched against the loaded
        // projects.
        List<String> supKeyList = new ArrayList<>(supKeyPackageIdMap.keySet());
        if (supKeyList.size() == 0) {
            return;
        }
        /*
         * 要先检查报价单是否存在，如果存在，就不再重新生成
         */
        Map<String, String> existsQuoteData = getExistsQuoteData(idList, "tnd_quotebill");
        for (String supGroup : supKeyList) {
            // A project_supplier pair that already has a bill is skipped, so calling this again
            // for the same suppliers creates no duplicates.
            if (null != existsQuoteData.get(supGroup)) {
                continue;
            }
            Object[] keys = CommonUtil.str2objs(supGroup, "_");
            if (keys.length < 1) {
                continue;
            }
            String billId = keys[0].toString();
            DynamicObject billObj = billIdObjMap.get(billId);
            if (null == billObj) {
                continue;
            }
            Map<String, DynamicObject> compKeyObjMap = billIdCompKeyMap.get(billId);
            List<String> pkgOrPurListidList = null;
            String manageType = billObj.getString("managetype");
            // For managetype "3" this variant passes no id list, while createQuoteBill passes the
            // supplier-material grouping instead.
            if (!"3".equals(manageType)) {
                pkgOrPurListidList = supKeyPackageIdMap.get(supGroup);
            }
            // No bid change documents are passed, so the new bill gets no remark.
            DynamicObject quoBill = createQuoBill(supGroup, billObj, null);
            createCompData(quoBill, pkgOrPurListidList, compKeyObjMap, manageType);
        }
    }

    /**
     * Same flow as createQuoteBillBySupCol, but supplier groups are derived from the projects
     * together with the bid change documents, and the package grouping and the supplier-material
     * grouping are merged into one key list.
     */
    public static void createQuoteBill(DynamicObject[] objs, DynamicObject[] bidChangeObjs) {
        List<Long> idList = DynamicObjectUtil.array2ListId(objs, "id");
        if (idList.size() == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", idList);
        Map<String, DynamicObject> billIdObjMap = new HashMap<>(4);
        Map<String, Map<String, DynamicObject>> billIdCompKeyMap = new HashMap<>(4);
        String selectFields =
            "id,template,org,ismustapply,managetype,isitemsupplier,stopbiddate,isadd,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject,sourcetype.number,projectf7.isviepush,projectf7.opentype";
        DynamicObject[] purListObjs = BusinessDataServiceHelper.load("src_purlist", selectFields, new QFilter[] {filter});
        for (DynamicObject obj : purListObjs) {
            // key组件标识，value对应组件数据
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
            billIdCompKeyMap.putIfAbsent(obj.getPkValue().toString(), compKeyObjMap);
        }
        // 供应商+包对应的每个采购申请行
        Map<String, List<String>> supKeyPackageIdMap = SrcTenderUtil.getSupGroupSet(objs, bidChangeObjs);
        // 供应商+物料s
        Map<String, List<String>> supKeyPurListIdMap = SrcTenderUtil.getSupMatGroupSet(objs, bidChangeObjs);
        // The list holds the keys of both maps, so it is empty only when neither grouping returned
        // a key.
        List<String> supKeyList = new ArrayList<>();
        supKeyList.addAll(supKeyPackageIdMap.keySet());
        supKeyList.addAll(supKeyPurListIdMap.keySet());
        if (supKeyList.size() == 0) {
            return;
        }
        /*
         * 要先检查报价单是否存在，如果存在，就不再重新生成
         */
        Map<String, String> existsQuoteData = getExistsQuoteData(idList, "tnd_quotebill");
        for (String supGroup : supKeyList) {
            if (null != existsQuoteData.get(supGroup)) {
                continue;
            }
            Object[] keys = CommonUtil.str2objs(supGroup, "_");
            if (keys.length < 1) {
                continue;
            }
            String billId = keys[0].toString();
            DynamicObject billObj = billIdObjMap.get(billId);
            if (null == billObj) {
                continue;
            }
            Map<String, DynamicObject> compKeyObjMap = billIdCompKeyMap.get(billId);
            List<String> pkgOrPurListidList;
            String manageType = billObj.getString("managetype");
            // Managetype "3" takes the purchase-line ids for the group, any other value takes the
            // package ids; createCompData filters rows with the same rule.
            if ("3".equals(manageType)) {
                pkgOrPurListidList = supKeyPurListIdMap.get(supGroup);
            } else {
                pkgOrPurListidList = supKeyPackageIdMap.get(supGroup);
            }
            DynamicObject quoBill= createQuoBill(supGroup, billObj, bidChangeObjs);
            createCompData(quoBill, pkgOrPurListidList, compKeyObjMap, manageType);
        }
    }

    /**
     * Maps each existing bill of entityKey for the given projects to its id, keyed
     * "project_supplier"; for example project 100, supplier 200 and bill 300 give "100_200" ->
     * "300".
     */
    public static Map<String, String> getExistsQuoteData(List<Long> idList, String entityKey) {
        QFilter filter = new QFilter("project", "in", idList);
        DynamicObjectCollection objs =
            QueryServiceHelper.query(entityKey, "id,project,suppliertype,supplier", filter.toArray());
        Map<String, String> existsMap = new HashMap<>(8);
        for (DynamicObject obj : objs) {
            StringBuilder projectSupKey = new StringBuilder();
            // suppliertype is queried but not part of the key, so two bills for the same supplier
            // id under different types collapse into one entry and the later row wins.
            projectSupKey.append(obj.getLong("project")).append("_").append(obj.get("supplier"));
            existsMap.put(projectSupKey.toString(), String.valueOf(obj.get("id")));
        }

        return existsMap;
    }

    /**
     * 创建报价单基础数据
     *
     * @param supGroup 项目ID_供应商ID
     * @param billObj 项目
     * @param bidChangeObjs 变更单据，可为空
     * @return 报价单
     */
    private static DynamicObject createQuoBill(String supGroup, DynamicObject billObj, DynamicObject[] bidChangeObjs) {
        // A key with fewer than two parts yields a new, unsaved bill with no number or fields set.
        DynamicObject quoBill = BusinessDataServiceHelper.newDynamicObject("tnd_quotebill");
        Object[] keys = CommonUtil.str2objs(supGroup, "_");
        if (keys.length < 2) {
            return quoBill;
        }
        String billId = String.valueOf(keys[0]);
        String supId = String.valueOf(keys[1]);
        // 生成编码规则
        ORMUtil.setPrimaryKey(quoBill);
        String billNo = CodeRuleServiceHelper.getNumber("tnd_quotebill", quoBill, null);
        quoBill.set("billno", billNo);
        DynamicObject template = billObj.getDynamicObject("template");
        if (null != template) {
            quoBill.set("template", template.getPkValue());
        }
        DynamicObject org = billObj.getDynamicObject("org");
        // A project without an org stores 0 rather than null.
        quoBill.set("org", null == org ? 0L : org.getPkValue());
        // 供应商ID
        quoBill.set("supplier", supId);
        String supType = SupplierUtil.getSupType(billObj);
        quoBill.set("suppliertype", supType);
        // supId must parse as a long or a NumberFormatException is thrown; the supplier is loaded
        // from the entity named by the supplier type.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(Long.parseLong(supId), supType);
        // 根据供应商 找主体 给主体单据头的主体赋值
        if (null != supplier) {
            DynamicObject bizPartner = SupplierUtil.getBizPartner(supplier.getPkValue(), supType);
            if (null != bizPartner) {
                quoBill.set("bizpartner", bizPartner.getPkValue());
            }
        }
        quoBill.set("project", billId);
        quoBill.set("creator", RequestContext.get().getCurrUserId());
        Date now = TimeServiceHelper.now();
        // A project without a stop bid date gets SrcDateUtils.getMaxDate() as its deadline.
        Date deadLine = billObj.getDate("stopbiddate") == null ? SrcDateUtils.getMaxDate() : billObj.getDate("stopbiddate");
        quoBill.set("deadline", deadLine);
        quoBill.set("createtime", now);

        quoBill.set("billstatus", BillStatusEnum.SAVE.getVal());

        quoBill.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        String sourceType = billObj.getString("sourcetype.number");
        boolean isViePublish = billObj.getBoolean("projectf7.isviepush");
        // Bills start as saved, but for VIE or electronic auction sourcing, or when
        // projectf7.isviepush is set, they are marked competitive and submitted, so
        // isSupplierQuoted counts them at once.
        if (SourceTypeEnums.VIE.getValue().equals(sourceType)
                || SourceTypeEnums.ELECTRONIC_AUCTION.getValue().equals(sourceType)
                || isViePublish) {
            quoBill.set("iscompete", Boolean.TRUE);
            quoBill.set("billstatus", BillStatusEnum.SUBMIT.getVal());
        }

        quoBill.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
        // opentype falls back to "1" when the project's value is empty.
        quoBill.set("opentype", PdsCommonUtils.object2String(billObj.get("projectf7.opentype"), "1"));
        quoBill.set("isadd", billObj.getBoolean("isadd"));

        // Only the first bid change document's remark is copied.
        if (bidChangeObjs != null && bidChangeObjs.length > 0) {
            quoBill.set("remark", bidChangeObjs[0].getString("remark"));
        }
        // 是否采购代理
        SupplierUtil.setIsPurAgent(quoBill, Long.parseLong(billId), Long.parseLong(supId));
        // 供应商用户
        SupplierUtil.setSupplierUser(quoBill, Long.parseLong(billId), Long.parseLong(supId));
        // 模板信息
        TemplateUtil.createTplEntryData(billObj, quoBill);

        // Runs after all fixed fields are set and right before the single save of the header.
        TndQuoteUtil.copyDynamicObjectValueByTarget(billObj, quoBill);

        SaveServiceHelper.save(new DynamicObject[] {quoBill});
        return quoBill;
    }

    /**
     * Clones each project component into a component of the quote bill, keeping only the entry
     * rows that belong to the supplier's packages or purchase lines, then saves it and passes the
     * source rows to the cost detail sync.
     */
    private static void createCompData(DynamicObject quoBill, List<String> idList,
                                       Map<String, DynamicObject> compKeyObjMap, String manageType) {
        String supType = quoBill.getString("suppliertype");
        long supplierId = quoBill.getLong("supplier");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supType);
        // supplier is dereferenced without a null check; its tax rate becomes the default tax item
        // for rows that carry none.
        DynamicObject supTaxItemObj = supplier.getDynamicObject("taxrate");

        // Only managetype "2" counts as by-package when looking up the supplier's invited purchase
        // lines.
        boolean isByPackage = "2".equals(manageType);
        Map<String, Set<Long>> supPurListIdSetMap =
                TenderSupplierUtils.getSupplier_PurlistIdSet("src_supplierinvite", quoBill.getLong("project"),
                        supplierId, isByPackage);

        // Component keys of the freshly loaded project decide which cloned rows also get the
        // supplier's name.
        List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(
                BusinessDataServiceHelper.loadSingle(quoBill.getLong("project"), "src_purlist"));

        // Purchase-list component keys other than the business item and item components get the
        // invite filter below.
        Set<String> purlistCompKeys = TemplateUtil.getPurListCompKeySet();
        purlistCompKeys.remove("src_purlistbizitem");
        purlistCompKeys.remove("src_purlist_item");
        for (Map.Entry<String, DynamicObject> compEntry : compKeyObjMap.entrySet()) {
            DynamicObject compData = compEntry.getValue();
            String compKey = compEntry.getKey();
            // The cloned component header is relinked to the quote bill through parentid,
            // entitykey, pentitykey and origin "2".
            DynamicObject newCompData = (DynamicObject)OrmUtils.clone(compData, false, true);
            newCompData.set("parentid", quoBill.getPkValue());
            newCompData.set("entitykey", compKey);
            newCompData.set("pentitykey", quoBill.getDynamicObjectType().getName());
            newCompData.set("origin", "2");
            DynamicObjectCollection newCols;
            try {
                // A component type without an "entryentity" collection throws here; its header is
                // then saved alone and no row handling happens.
                newCols = newCompData.getDynamicObjectCollection("entryentity");
            } catch (Exception e) {
                SaveServiceHelper.save(new DynamicObject[] {newCompData});
                // 如果组件没有分录那么组件本身也要产生数据
                continue;
            }
            // Runs before the clear, and only touches the itementity collection of the cloned
            // header.
            setOtherCompEntryData(compKey, quoBill, newCompData);
            // Cloned rows are dropped and rebuilt from the source component, so only rows passing
            // the filters below are kept.
            newCols.clear();
            DynamicObjectCollection cols = compData.getDynamicObjectCollection("entryentity");
            for (DynamicObject col : cols) {
                // By-purchase-line management keeps a row only when its purlist is a loaded object
                // whose id is in idList.
                if ("3".equals(manageType)) {
                    Object purListObj = col.get("purlist");
                    if (!(purListObj instanceof DynamicObject)) {
                        continue;
                    }
                    String purlistId = String.valueOf(((DynamicObject)purListObj).getPkValue());
                    if (!idList.contains(purlistId)) {
                        continue;
                    }
                } else {
                    Object packageObj = col.get("package");
                    // A package value held as a String skips the row, while a null package skips
                    // the package check entirely.
                    if (packageObj instanceof String) {
                        continue;
                    }
                    DynamicObject packageDyObj = (DynamicObject)packageObj;
                    if (null != packageObj) {
                        String packageName = packageDyObj.getString("packagename");
                        // A package named "ByItem" is kept even when its id is not in idList.
                        if (!idList.contains(packageDyObj.getPkValue().toString())
                            && !StringUtils.equals(packageName, "ByItem")) {
                            continue;
                        }
                    }
                    // 明确指定的供应商物料明细包含该供应商
                    if (purlistCompKeys.contains(compKey)) {
                        String supPkgKey =
                            PdsCommonUtils.getSup_Pkg_Key(col, isByPackage,
                                PdsCommonUtils.object2Long(supplierId), 0L);
                        Set<Long> purlistIds = supPurListIdSetMap.get(supPkgKey);
                        // A missing or empty invite set means no restriction; otherwise a row is
                        // kept only when its id is among the supplier's invited purchase-list
                        // rows.
                        if (null != purlistIds && purlistIds.size() > 0 && !purlistIds.contains(col.getLong("id"))) {
                            continue;
                        }
                    }
                }
                DynamicObject newCol = (DynamicObject)OrmUtils.clone(col, true, true);
                newCol.set("supplier", quoBill.get("supplier"));
                if (compKeys.contains(compData.getDataEntityType().getExtendName())) {
                    newCol.set("suppliername", supplier.getString("name"));
                }
                newCol.set("supplier_id", quoBill.get("supplier"));
                newCol.set("suppliertype", quoBill.get("suppliertype"));
                newCol.set("billtype", "2");
                newCol.set("compkey", compKey);
                String turns = newCol.getString("turns");
                // Rows with a blank turns value start at the NEGOTIATE00 round, matching the bill
                // header.
                if (null == turns || turns.trim().length() == 0) {
                    newCol.set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
                }
                // The supplier's tax item and rate are applied only when the row has no tax item
                // of its own.
                if (null != supTaxItemObj && null == newCol.getDynamicObject("taxitem")) {
                    newCol.set("taxitem", supTaxItemObj.getPkValue());
                    newCol.set("taxitem_id", supTaxItemObj.getPkValue());
                    BigDecimal taxRateVal = supTaxItemObj.getBigDecimal("taxrate");
                    newCol.set("taxrate", taxRateVal);
                }
                newCol.set("costdetail", "0");
                newCols.add(newCol);
            }
            // Saved once per component after all its rows are added; the cost detail sync then
            // receives the source rows, not the cloned ones.
            SaveServiceHelper.save(new DynamicObject[] {newCompData});
            // 同步数据到费用明细表
            PdsCostDetailUtils.handleCostDetail("src_costdetail", cols, true);
        }
    }

    /**
     * Acts only on the "src_purlist_item" component, stamping each itementity row with the quote
     * bill's supplier and project, both as reference and as id field.
     */
    private static void setOtherCompEntryData(String compKey, DynamicObject quoteObj, DynamicObject newCompData) {
        // 物料分项
        if ("src_purlist_item".equals(compKey)) {
            Object project = quoteObj.get("project");
            Object supplier = quoteObj.get("supplier");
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
