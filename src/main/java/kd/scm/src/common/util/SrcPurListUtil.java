/*
 * Static helpers that keep a sourcing project's purchase-list rows (src_purlistf7), its packages
 * (src_packagef7) and its supplier records (invite entries, item-supplier data and
 * src_bidopensupplier objects) in step, and that hand form views to registered extension plugins.
 * Many methods load or query records by project or bill id through the platform's service helpers,
 * change fields on the loaded DynamicObjects, then save or delete them in batches.
 * updatePurListEntry, for example, derives package names from list rows, deletes packages no
 * longer used, creates missing ones, and saves the bill, then the rows, then the new packages. The
 * supplier helpers move supplier ids from the sourcing-list service, item-supplier data or invite
 * entries into new entries or objects, and use package_supplier keys to avoid creating duplicates.
 * The only state the methods share is the static logger.
 */
package kd.scm.src.common.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.extplugin.purlist.SrcPurlistEntryEditHandler;

public class SrcPurListUtil {

    /**
     * Shared logger for service results, delete counts and exceptions that are caught and logged
     * instead of rethrown.
     */
    private static Log log = LogFactory.getLog(SrcPurListUtil.class);

    /**
     * Looks up the extension registered as IPurListWriteBackSrcEntryData and runs it only when one
     * exists. The context gets the component view, the component's data entity as the bill and the
     * bill view's entity as the project. With no registered extension the call changes nothing.
     */
    public static void writeBackSrcEntryData(IFormView compView, IFormView billView) {
        IExtPluginHandler writeBackHandle = (IExtPluginHandler) ExtPluginFactory.getInstance().getExtPluginInstance("IPurListWriteBackSrcEntryData");
        if (null != writeBackHandle) {
            ExtPluginContext context = new ExtPluginContext();
            context.setView(compView);
            context.setBillObj(compView.getModel().getDataEntity(true));
            context.setProjectObj(billView.getModel().getDataEntity(true));
            writeBackHandle.process(context);
        }
    }

    /**
     * For each purchase-list item that has exactly one qualifying row, fills in order ratio and,
     * depending on the project's ratio type, confirmed quantity. A row qualifies when it has a
     * purlist reference and its result code is in the configured list. An empty or null collection
     * returns at once, before any lookup.
     */
    public static void validatorMaterialNaneSupplier(DynamicObjectCollection rows) {
        if (null == rows || rows.size() == 0) {
            return;
        }

        // Only the first row's project is read, so the ratio type found here applies to every row
        // passed in.
        long projectId = rows.get(0).getLong("project.id");
        DynamicObject ratioRuleObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_rule");
        // A missing ratio type falls back to "1"; only the value "9" takes the other branch below.
        String ratioType = PdsCommonUtils.object2String(ratioRuleObj.get("ratiotype"), "1");

        // The system parameter is read by its id. When it is absent, the default ",1,2,5," is
        // used; splitting on commas and dropping the empty pieces gives [1, 2, 5], so a row's
        // result must equal one of those strings.
        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        String orderRatio = String.valueOf(null == orderRatioObj ? ",1,2,5," : orderRatioObj);
        List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        // Rows without a purlist object are dropped before grouping, so every group key comes from
        // a real purchase-list reference.
        Map<String, List<DynamicObject>> materialMap = rows.stream()
                .filter(row -> !Objects.isNull(row.getDynamicObject("purlist")))
                .filter(row -> orderRatioIndex.contains(row.getString("result")))
                .collect(Collectors.groupingBy(row -> row.getString("purlist.id")));
        materialMap.forEach((key, value) -> {
            // Only an item with a single qualifying row is adjusted. Items split across two or
            // more rows keep the ratios the user entered.
            if (value.size() == 1) {
                DynamicObject col = value.get(0);
                // With ratio type "9" a positive ratio is kept and only a zero or negative one
                // becomes 100. For example, 40 stays 40 and 0 becomes 100; confirmed quantity is
                // left alone.
                if ("9".equals(ratioType)) {
                    if (col.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) <= 0) {
                        col.set("orderratio", 100);
                    }
                } else {
                    // Any other ratio type always forces the ratio to 100. When confirmed quantity
                    // is zero or negative, the row quantity is copied into it: qty 5 with cfmqty 0
                    // gives cfmqty 5.
                    col.set("orderratio", 100);
                    if (col.getBigDecimal("cfmqty").compareTo(BigDecimal.ZERO) <= 0) {
                        col.set("cfmqty", col.getBigDecimal("qty"));
                    }
                }
            }
        });

    }


    /**
     * 获取邀请的供应商
     *
     * @param pkValue
     *            id
     */
    public static List<Long> getInviteSupplier(Object pkValue) {
        // Returns null, not an empty list, when the bill has no invite-supplier component data, so
        // callers must handle both null and an empty result.
        DynamicObject supplierObj = TemplateUtil.getComponentData(String.valueOf(pkValue), "src_supplier_invite");
        if (null == supplierObj) {
            return null;
        }
        DynamicObjectCollection rows = supplierObj.getDynamicObjectCollection("entrysupplier");
        // Keeps only rows marked isinvite that reference a supplier, turns each supplier key into
        // a Long by way of its string form, and removes repeated ids while keeping their
        // first-seen order.
        return rows.stream()
                .filter(row -> row.getDynamicObject("supplier") != null && row.getBoolean("isinvite"))
                .map(row -> Long.parseLong(row.getDynamicObject("supplier").getPkValue().toString())).distinct()
                .collect(Collectors.toList());
    }

    /**
     * 获取邀请的供应商及包件
     *
     * @param pkValue
     *            id
     */
    public static List<Map<String, Object>> getInviteSupplierAndPackage(Object pkValue) {
    	// Returns null when no bid-open supplier row exists for the id, but an empty list when
    	// rows exist and none qualify.
    	DynamicObject[] rows = getInviteSupplierEntry(pkValue);
    	if(rows.length == 0){
    		return null;
    	}
        List<Map<String, Object>> resultList = new ArrayList<>(32);
        // Each result map holds the supplier object and the package's name rather than the package
        // object. Rows that are not invited, or that lack a supplier or package, add nothing.
        for (DynamicObject row : rows) {
            Map<String, Object> resultMap = new HashMap<>(32);
            if (row.getBoolean("isinvite") && null != row.getDynamicObject("supplier")
                    && null != row.getDynamicObject("package")) {
                resultMap.put("supplier", row.getDynamicObject("supplier"));
                resultMap.put("package", row.getDynamicObject("package").get("packagename"));
                resultList.add(resultMap);
            }
        }
        return resultList;
    }

    /**
     * Loads every src_bidopensupplier row whose billid equals the given id, with only the four
     * fields the callers read.
     */
    private static DynamicObject[] getInviteSupplierEntry(Object pkValue) {
		return BusinessDataServiceHelper.load("src_bidopensupplier", "isinvite,suppliertype,supplier,package",
									  new QFilter[] {new QFilter("billid","=", pkValue) });
	}

	/**
     * 更新采购清单数据，主要包含创建包件，更新商机物品关键信息
     *
     * @param obj
     *            单据对象
     */
    public static void updatePurListEntry(DynamicObject obj) {
        // Without a template there are no components to read, so nothing is changed or saved.
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return;
        }
        long sourceFlowId = SrmCommonUtil.getPkValue(obj.getDynamicObject("srctype"));
        // The flow-config extension parameter isManualCreatePackage is looked up by the source
        // flow id and this bill's id, with false as the default. It decides further down whether
        // packages that are no longer used may be deleted.
        boolean isManualCreatePackage = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
        		"isManualCreatePackage", false, SrmCommonUtil.getPkValue(obj)));
        // The template's component ids become the billid filter for the purchase-list rows, which
        // are loaded sorted by package name.
        List<Long> compIdList = TemplateUtil.getCompIdList(obj);
        List<DynamicObject> packageF7List = new ArrayList<>();
        Set<String> packageSet = new HashSet<>(16);

        // 获取采购清单数据
        QFilter purListFilter = new QFilter("billid", "in", compIdList);
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_purlistf7",
                "packagename,package,project,entrystatus,purlist,billtype,suppliertype,turns,org,reqsource,exratetable,isbizitem", new QFilter[] { purListFilter },
                "packagename");

        // Package names still in use: each non-business-item row adds its name, and a blank name
        // counts as "ByItem", the same default the loop below writes.
        Set<String> newPackageSet = getPackageSetByPurlist(objs);
        Set<String> delPackageSet = new HashSet<String>(newPackageSet.size());
        // 找出采购清单中已不再使用的包件
        QFilter filter = new QFilter("project", "=", obj.getPkValue());
        Map<String, Long> pkgMap = new HashMap<>(16);
        // The project's existing packages are indexed by name so their ids can be reused. Any name
        // that no row uses any more is queued for deletion.
        DynamicObject[] pkgObjs = BusinessDataServiceHelper.load("src_packagef7", "packagename",
            new QFilter[] { filter });
        for (DynamicObject pkgObj : pkgObjs) {
            String packageName = pkgObj.getString("packagename");
            pkgMap.put(packageName, SrmCommonUtil.getPkValue(pkgObj));
            if (!newPackageSet.contains(packageName)) {
                delPackageSet.add(packageName);
            }
        }
		// 手工创建包件时不删除包件
		if (delPackageSet.size() > 0 && !isManualCreatePackage) {
		    // filter already limits the query to this project. Adding the name condition changes
		    // that same object, so the delete only reaches this project's unused packages, and
		    // only when packages are not created by hand.
		    filter.and("packagename", "in", delPackageSet);
		    DeleteServiceHelper.delete("src_packagef7", new QFilter[] { filter });
		}
        Map<String, Object> packageNamePackF7IdMap = new HashMap<>(8);
        DynamicObject newObject = null;
        String packageName = null;
        // Default supplier type, applied below only to rows that have none of their own.
        String supType = SupplierUtil.getSupType(null);

        // 创建包件，更新商机物品关键信息
        for (int i = 0; i < objs.length; i++) {
        	// Each row is normalised in turn. packageSet makes sure the lookup or creation happens
        	// only once per package name; later rows with the same name reuse the id already
        	// stored in packageNamePackF7IdMap.
        	packageName = objs[i].getString("packagename");
            if (StringUtils.isEmpty(packageName)) {
            	// 当前物品不存在包件时，包件名强制为"ByItem"
                packageName = "ByItem";
                // The default name is written back onto the row so that it is saved with the row.
                objs[i].set("packagename", packageName);
            }
            // 判断是否是业务品
            boolean isBizItem = objs[i].getBoolean("isbizitem");
            // 存量包件获取包件id,非业务品才可以走包件逻辑
            if (!isBizItem && packageSet.add(packageName)) {
                Long pkgPkVal = pkgMap.get(packageName);
                // An id of 0 is treated like a missing package, and a new one is created.
                if (null != pkgPkVal && pkgPkVal != 0) {
                    packageNamePackF7IdMap.put(packageName, pkgPkVal);
                } else {
                    // 新包件统一在最后保存
                    newObject = createPackageF7(obj.getPkValue(), packageName, pkgMap);
                    packageF7List.add(newObject);
                    packageNamePackF7IdMap.put(packageName, newObject.getPkValue());
                }
            }
            // Business-item rows never create a package. They get whatever id the map already
            // holds for their name, which is null when no non-business row with that name came
            // earlier.
            objs[i].set("package", packageNamePackF7IdMap.get(packageName));
            // Every row is re-pointed at this project, marked status "A" and bill type "1", refers
            // to itself as its purchase-list entry, and is reset to the NEGOTIATE00 turn.
            objs[i].set("project", obj.getPkValue());
            objs[i].set("entrystatus", "A");
            objs[i].set("purlist", objs[i].getPkValue());
            objs[i].set("billtype", "1");
            if (StringUtils.isBlank(objs[i].getString("suppliertype"))) {
                objs[i].set("suppliertype", supType);
            }
            objs[i].set("turns", QuoteTurnsEnums.NEGOTIATE00.getValue());
            DynamicObject orgObj = objs[i].getDynamicObject("org");
            // A row without an organisation inherits the bill's. A row that has one keeps it, and
            // only when reqsource is "4" does it get the exchange-rate table looked up for that
            // organisation.
            if (Objects.isNull(orgObj)) {
                objs[i].set("org", SrmCommonUtil.getPkValue(obj.getDynamicObject("org")));
            } else {
                // 需求来源为4时，按采购组织设置汇率表
                String reqSource = objs[i].getString("reqsource");
                if (Objects.equals(reqSource, "4")) {
                    objs[i].set("exratetable_id", SrcExchangeRateUtils.getRateTableIdByOrg(SrmCommonUtil.getPkValue(orgObj)));
                }
            }
        }
        // The bill counts as multi-package when at least one package exists and none of them is
        // "ByItem", or when there are two or more. For example, {ByItem} gives "0", {A} gives "1",
        // {ByItem, A} gives "1", and an empty map gives "0".
        boolean isMultiPackage = (!CollectionUtils.isEmpty(packageNamePackF7IdMap)
            && null == packageNamePackF7IdMap.get("ByItem")) || packageNamePackF7IdMap.size() > 1;
        if (isMultiPackage) {
            obj.set("ismultipackage", "1");
        } else {
            obj.set("ismultipackage", "0");
        }
        // 保存单据和包件
        SaveServiceHelper.save(new DynamicObject[] { obj });
        if (objs.length > 0) {
            SaveServiceHelper.save(objs);
        }
        if (packageF7List.size() > 0) {
            SaveServiceHelper.save(packageF7List.toArray(new DynamicObject[0]));
        }
    }
    
    /**
     * Must apply the same "ByItem" default and the same business-item exclusion as the loop in
     * updatePurListEntry. Otherwise a package that is still in use would be queued for deletion
     * there.
     */
    private static Set<String> getPackageSetByPurlist(DynamicObject[] objs) {
        Set<String> packageSet = new HashSet<>(16);
        for (int i = 0; i < objs.length; i++) {
            boolean isBizItem = objs[i].getBoolean("isbizitem");
            if (!isBizItem) {
                String packageName = objs[i].getString("packagename");
                if (StringUtils.isEmpty(packageName)) {
                    packageName = "ByItem";
                }
                packageSet.add(packageName);
            }
        }
        return packageSet;
    }
    
    /**
     * clear package name "ByItem".
     * 
     * @param obj
     */
    public static void deletePurlistCompPackage(DynamicObject obj) {
        // Only projects with managetype "1" are touched; for any other value the method returns
        // without loading anything.
        String manageType = obj.getString("managetype");
        if (!"1".equals(manageType)) {
            return;
        }
        List<Long> compIdList = TemplateUtil.getCompIdList(obj);
        QFilter purListFilter = new QFilter("billid", "in", compIdList);
        DynamicObject[] objs = BusinessDataServiceHelper.load("src_purlistf7",
                "packagename,package,project,entrystatus,purlist", new QFilter[] { purListFilter });
        List<DynamicObject> changedObjList = new ArrayList<>(objs.length);
        boolean isChanged = false;
        for (DynamicObject purlistObj : objs) {
            String packageName = purlistObj.getString("packagename");
            if ("ByItem".equals(packageName)) {
                purlistObj.set("packagename", "");
                changedObjList.add(purlistObj);
                isChanged = true;
            }
        }
        // Rows named "ByItem" had their name emptied above, which undoes the default that
        // updatePurListEntry writes. Nothing is saved when no row had that name.
        if (isChanged) {
            SaveServiceHelper.save(changedObjList.toArray(new DynamicObject[0]));
        }
    }


	/**
	 * Builds an unsaved package with a freshly assigned primary key. If pkgMap already holds a
	 * positive id for the name, both the id and the package reference are replaced with it, so
	 * saving writes to that existing record. Otherwise the package field refers to the new
	 * object's own key. updatePurListEntry only calls this when the map has no usable id, so there
	 * it always takes the second path.
	 */
	public static DynamicObject createPackageF7(Object projectId,
									  String packageName, Map<String, Long> pkgMap) {
		DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject("src_packagef7");
		ORMUtil.setPrimaryKey(newObject);
		newObject.set("packagename", packageName);
		newObject.set("project", projectId);
		long packageId = PdsCommonUtils.object2Long(pkgMap.get(packageName));
		if (packageId > 0) {
			newObject.set("id", packageId);
			newObject.set("package", packageId);
		} else {
			newObject.set("package", newObject.getPkValue());
		}
		return newObject;
	}

    /**
     * 获取指定包件下邀请且未放弃的供应商
     *
     * @param pkValue
     *            id
     */
    public static List<Long> getInviteSupplier(Object pkValue, Object packageId) {
        // Both ids are converted through their string form to long, so they must be non-null
        // numeric values. The query keeps rows of that one package that are invited and not
        // abandoned, and returns their distinct supplier ids, or an empty list when none match.
        QFilter supFilter = new QFilter("billid", "=", Long.parseLong(pkValue.toString())).and("isinvite", "=", Boolean.TRUE)
                 .and("isabandon", "=", Boolean.FALSE).and("package", "=", Long.parseLong(packageId.toString()));

        DynamicObjectCollection supRows = QueryServiceHelper.query("src_bidopensupplier", "suppliertype,supplier.id", supFilter.toArray());

        return supRows.stream().map(row -> row.getLong("supplier.id"))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 判断采购清单是否存在有数量字段可编辑，但数量为0的情况
     *
     * @param project
     * @return
     */
    public static boolean purlistQtyIsZero(DynamicObject project) {
        // The project's purchase-list rows are grouped by component key because the set of
        // editable fields is configured per component. A group is checked only when its component
        // lets users edit qty.
        QFilter filter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
        StringBuilder selectFieldsSb = new StringBuilder();
        selectFieldsSb.append("entryid").append(',')
                .append("billid").append(',')
                .append("qty").append(',')
                .append("compkey");
        DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7", selectFieldsSb.toString(),
                new QFilter[] {filter});
        // The purchase-list bill is loaded with the project's own key and passed to the
        // editable-field lookup for each component.
        DynamicObject purlistObj = BusinessDataServiceHelper.loadSingle(project.getPkValue(),"src_purlist");
        Map<String, List<DynamicObject>> compKeyObjMap =
                cols.stream().collect(Collectors.groupingBy(col->col.getString("compkey")));
        for (Map.Entry<String, List<DynamicObject>> compEntry : compKeyObjMap.entrySet()) {
            List<String> editProList = PdsCompConfigUtil.getEditablePros(purlistObj,compEntry.getKey(),
                    "entryentity");
            if(editProList.contains("qty")){
                // Returns true as soon as an editable group contains a zero or negative quantity.
                // A group with qty values 3 and 0 ends the search with true; a project with no
                // rows returns false.
                long qtyZeroCount = compEntry.getValue().stream().
                        filter(col -> col.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0).count();
                if(qtyZeroCount > 0 ){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从货源清单中获取邀请的供应商数据
     *
     * @param obj
     */
    public static void createSupDataBySourceList(DynamicObject obj) {
        // Reads every purchase-list row of the project. It maps each material id to the
        // purchase-list ids that use it, and collects the distinct material ids to send to the
        // sourcing-list service.
        DynamicObjectCollection purListF7Cols = getPurlistF7DataByProject(new Long[] { Long.valueOf(obj.getPkValue().toString()) });
        // 获取物料id
        Set<Long> materialIdSet = new HashSet<>();
        Map<String, List<Object>> materialPurlistIdMap = new HashMap<>(16);
        for (DynamicObject purListF7Col : purListF7Cols) {
            String material = purListF7Col.getString("material");
            // Rows without a material are skipped. The material string is parsed as a Long, so it
            // must hold a numeric id.
            if (null == material) {
                continue;
            }
            materialIdSet.add(Long.valueOf(material));
            List<Object> purlistList = materialPurlistIdMap.get(material);
            if (null == purlistList) {
                purlistList = new ArrayList<>();
            }
            purlistList.add(purListF7Col.get("purlist"));
            materialPurlistIdMap.put(material, purlistList);
        }
        // 通过采购组织和业务日期获取货源清单数据
        List<Map<String, Long>> dataList = getPmSourceListData(obj, materialIdSet);
        // 获取供应商ID
        List<Object> supIdList = new ArrayList<>(16);
        // 封装获取的供应商id
        for (Map<String, Long> dataMap : dataList) {
            // Only supplier ids that arrive as Long are kept; other values are ignored. Repeated
            // ids are not removed at this point.
            Object supplierId = dataMap.get("supplierId");
            if (supplierId instanceof Long) {
                supIdList.add(supplierId);
            }
        }

        // When no supplier is found, existing invite or item-supplier data is left untouched.
        if (supIdList.size() == 0) {
            return;
        }
        String manageType = obj.getString("managetype");
        // managetype "3" replaces the old item-supplier records with supplier data per material.
        // Any other type rebuilds the entries of the invite-supplier component. Both branches save
        // their result.
        if ("3".equals(manageType)) {
            DynamicObject itemSupObj = createItemSupCompData(obj, dataList, materialPurlistIdMap);
            SaveServiceHelper.save(new DynamicObject[] { itemSupObj });
        } else {
            // 写入邀请供应商组件数据
            DynamicObject inviteSupObj = getInviteSupData(obj);
            setInviteSupData(obj, inviteSupObj, supIdList);
            SaveServiceHelper.save(new DynamicObject[] { inviteSupObj });
        }

    }

	/**
	 * Loads the bill's invite-supplier component with the header and entry fields that
	 * setInviteSupData and setInviteSupEntry write.
	 */
	public static DynamicObject getInviteSupData(DynamicObject obj) {
		QFilter filter = TemplateUtil.getComponentQfilter(String.valueOf(obj.getPkValue()),
				"src_supplier_invite");
		return BusinessDataServiceHelper.loadSingle("src_supplier_invite",
				"condition,entrysupplier,package,suppliertype,supplier,supname,"
						+ "societycreditcode,linkman,phone,source,isinvite",
				new QFilter[] { filter });
	}

	/**
	 * Replaces every invite entry: existing rows are cleared before new ones are added, so earlier
	 * invitations are lost. Saving is left to the caller, except in the no-package case of
	 * createInviteSupEntry.
	 */
	public static void setInviteSupData(DynamicObject obj,
				DynamicObject inviteObj, List<Object> supIdList) {
		DynamicObjectCollection inviteObjRows = inviteObj.getDynamicObjectCollection("entrysupplier");
		if(inviteObjRows == null){
            log.info("setInviteSupData 邀请供应商分录为空。");
			return;
		}
		if(inviteObjRows.size() > 0){
			inviteObjRows.clear();
		}
		createInviteSupEntry(obj, inviteObj, inviteObjRows, supIdList);
	}

	/**
	 * 写入邀请供应商分录的子方法
	 *
	 * @param obj  采购清单
	 * @param inviteObj 邀请供应商对象
	 * @param inviteObjRows 邀请供应商分录对象
	 * @param supIdList 供应商id集合
	 */
	public static void createInviteSupEntry(DynamicObject obj, DynamicObject inviteObj,
			DynamicObjectCollection inviteObjRows, List<Object> supIdList) {
		// 供应商数据
		DynamicObject supObj = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
		// Suppliers are loaded by id using the entity type of a new bd_supplier object. Ids that
		// match no supplier do not appear in the result.
		DynamicObject[] supObjs = BusinessDataServiceHelper.load(supIdList.toArray(new Object[0]),
				(IDataEntityType) supObj.getDataEntityType());

		String managetype = obj.getString("managetype");
		// For managetype "2" every supplier is invited once per project package; for example, 2
		// packages and 3 suppliers give 6 entries. If the project has no package, the invite
		// object is saved at once with its cleared entries and nothing is added.
		if("2".equals(managetype)){
				QFilter pkgfilter = new QFilter("project.id","=", Long.parseLong(obj.getPkValue().toString()));
				DynamicObjectCollection pkgCols = QueryServiceHelper.query("src_packagef7","id",
						new QFilter[] {pkgfilter});
				if(pkgCols == null || pkgCols.size() == 0 ){
					SaveServiceHelper.save(new DynamicObject[] { inviteObj });
					return;
				}
				for(DynamicObject pkg : pkgCols){
					for (DynamicObject sup : supObjs) {
						if (!Objects.isNull(inviteObjRows)) {
							DynamicObject supEntryObj = inviteObjRows.addNew();
							supEntryObj.set("package", pkg.getLong("id"));
							setInviteSupEntry(supEntryObj, sup);
						}
					}
				}
		} else {
				// Other types add one entry per distinct supplier key and set no package on it.
				Set<String> haveCreateSupSet = new HashSet<>(supObjs.length);
				for (DynamicObject sup : supObjs) {
					if(haveCreateSupSet.add(String.valueOf(sup.getPkValue()))){
					DynamicObject supEntryObj = inviteObjRows.addNew();
					setInviteSupEntry(supEntryObj, sup);
					}
			}
		}
	}

	/**
	 * 写入邀请供应商分录的子方法
	 *
	 * @param supEntryObj 分录对象
	 * @param supplier    供应商对象
	 */
	public static void setInviteSupEntry(DynamicObject supEntryObj, DynamicObject supplier) {
		// Writes supplier and supplier_id with the same primary key, copies name and credit code,
		// and takes link man and phone from PdsLinkManFacade. The entry is always marked as
		// invited.
		supEntryObj.set("suppliertype", "bd_supplier");
		supEntryObj.set("supplier", supplier.getPkValue());
		supEntryObj.set("supplier_id", supplier.getPkValue());
		supEntryObj.set("supname", supplier.getString("name"));
		supEntryObj.set("societycreditcode", supplier.getString("societycreditcode"));
		Map<String, String> linkMap = PdsLinkManFacade.getSupplierLinkMan(supplier);
		supEntryObj.set("linkman", linkMap.get("linkman"));
		supEntryObj.set("phone", linkMap.get("phone"));
		supEntryObj.set("isinvite", "1");
	}


    /**
     * Deletes the existing item-supplier records first, then builds an unsaved src_itemsupplier
     * attached to the project. Supplier ids from the sourcing-list result are grouped by material.
     * One entry is added for every purchase-list row that uses that material, and each entry
     * carries the same supplier list.
     */
    public static DynamicObject createItemSupCompData(DynamicObject obj, List<Map<String, Long>> dataList,
            Map<String, List<Object>> materialPurlistIdMap) {
        // 删除旧数据后新建对象
        deleteItemSupplierData(obj);
        DynamicObject itemSupObj = BusinessDataServiceHelper.newDynamicObject("src_itemsupplier");
        itemSupObj.set("parentid", obj.getPkValue());
        itemSupObj.set("pentitykey", "src_project");
        itemSupObj.set("entitykey", "src_itemsupplier");

        // 物料为key
        Map<Long, List<Long>> matSupMap = new HashMap<>(1);
        for (Map<String, Long> dataMap : dataList) {
            // Unboxing materialId fails if the service result has no such key. A material's list
            // is stored in the map only once a Long supplier id has been added to it, so a
            // material with no such supplier gets no entry.
            long matId = dataMap.get("materialId");
            List<Long> supIdList = matSupMap.get(matId);
            if (null == supIdList) {
                supIdList = new ArrayList<>();
            }
            Object supplierId = dataMap.get("supplierId");
            if (!(supplierId instanceof Long)) {
                continue;
            }
            supIdList.add((Long) supplierId);
            matSupMap.put(matId, supIdList);
        }
        DynamicObjectCollection cols = itemSupObj.getDynamicObjectCollection("entryentity");
        for (Map.Entry<Long, List<Long>> matSupEntry : matSupMap.entrySet()) {
            // materialId
            String material = String.valueOf(matSupEntry.getKey());
            List<Object> purlistList = materialPurlistIdMap.get(material);
            if (null == purlistList) {
                continue;
            }
            for (Object purlist : purlistList) {
                DynamicObject entry = cols.addNew();
                DynamicObjectCollection supCols = entry.getDynamicObjectCollection("supplier");
                List<Long> supIdList = matSupEntry.getValue();
                // Each supplier id becomes a multi-basedata row keyed by fbasedataid. For example,
                // material 10 with suppliers [7, 8], used by two list rows, gives two entries with
                // two supplier rows each.
                for (long supId : supIdList) {
                    DynamicObject supCol = supCols.addNew();
                    supCol.set("fbasedataid", supId);
                }
                entry.set("purlist", purlist);
                entry.set("supplier", supCols);
            }
        }
        return itemSupObj;
    }

    /**
     * Removes item-supplier components attached to this bill under both parent entity keys,
     * src_project and src_bidpublish, and logs the number of rows deleted for each key that had
     * any.
     */
    public static void deleteItemSupplierData(DynamicObject obj) {
        String[] entityKeys = { "src_project", "src_bidpublish" };
        StringBuilder logMsg = new StringBuilder();
        for (int i = 0; i < entityKeys.length; i++) {
            QFilter itemSupFilter = TemplateUtil.getComponentQfilter(obj.getPkValue(), entityKeys[i],
                    "src_itemsupplier");
            int delRows = DeleteServiceHelper.delete("src_itemsupplier", itemSupFilter.toArray());
            if (delRows > 0) {
                logMsg.append("###del success->entityKey:").append(entityKeys[i])
                        .append(",count:")
                        .append(delRows)
                        .append('；');
            }
        }
        log.info(logMsg.length() == 0 ? "###del log" : logMsg.toString());
    }

    public static void deleteBidMaterial(DynamicObject obj) {
        // Deletes the bill's src_purlistcomptpl records whose parent entity is neither src_purlist
        // nor src_project. parentid is compared with the id's string form.
        QFilter qfilter = new QFilter("pentitykey", "not in", Arrays.asList("src_purlist", "src_project"));
        qfilter.and("parentid", "=", obj.getPkValue().toString());
        DeleteServiceHelper.delete("src_purlistcomptpl", qfilter.toArray());
    }

    /**
     * Calls the remote SourceService.invokeSourceSupplier of the scmc/pm app. The JSON body holds
     * the purchase organisation id (0 when the bill has none), the bill date as yyyy-MM-dd and the
     * material ids. The data list is returned only when the response's success flag is true. A
     * false flag, a null result or an IOException during JSON handling gives an empty list.
     */
    public static List<Map<String, Long>> getPmSourceListData(DynamicObject obj, Set<Long> materialIdSet) {
        Map<String, Object> params = new HashMap<>(4);
        DynamicObject org = obj.getDynamicObject("org");
        params.put("purchaseOrgId", null == org ? 0L : org.getPkValue());
        Date billDate = obj.getDate("billdate");
        String dateStr = DateUtil.date2str(billDate, "yyyy-MM-dd");
        // bizDate format is yyyy-MM-dd especially.
        params.put("bizDate", dateStr);
        params.put("materialIds", materialIdSet);
        // default return empty list
        List<Map<String, Long>> dataList = new ArrayList<>();
        try {
            String jsonStr = JSONUtils.toString(params);
            Object result = DispatchServiceHelper.invokeBizService("scmc", "pm",
                    "SourceService", "invokeSourceSupplier", new Object[] { jsonStr });
            log.info("获取货源清单数据返回结果：" + result);
            if (null != result) {
                // The response text is parsed into a map. Callers read materialId and supplierId
                // from each entry of its data list.
                Map<String, Object> resultMap = (Map<String, Object>) JSONUtils.cast(result.toString(), Map.class);
                Object success = resultMap.get("success");
                if ((Boolean) success) {
                    dataList = (List<Map<String, Long>>) resultMap.get("data");
                } else {
                    log.info("获取货源清单数据失败：" + resultMap.get("message"));
                }
            }
        } catch (IOException e) {
            log.error(e);
        }
        return dataList;
    }

    /**
     * Queries all rows of src_purlistf7 for the given projects, selecting every field that the
     * entity's field list provides.
     */
    private static DynamicObjectCollection getPurlistF7DataByProject(Long[] projectIds) {
        QFilter filter = new QFilter("project", "in", projectIds);
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
        return QueryServiceHelper.query("src_purlistf7", selectFields,
                new QFilter[] { filter });
    }

    /**
     * Copies the row's status, new flag, material id and text fields into params under the same
     * keys. The material is stored as its id, not as an object.
     */
    public static void setPurListEditParams(DynamicObject row, Map<String, Object> params) {
        params.put("entrystatus", row.getString("entrystatus"));
        params.put("isnew", row.getBoolean("isnew"));
        params.put("material", row.getLong("material.id"));
        params.put("materialnane", row.getString("materialnane"));
        params.put("description", row.getString("description"));
        params.put("materialmodel", row.getString("materialmodel"));
        params.put("brand", row.getString("brand"));
        params.put("note", row.getString("note"));
    }

    /**
     * set purList data.
     * 
     * @param ts
     *            TableValueSetter
     * @param entryMap
     *            entryMap
     * @param properties
     *            properties
     * @param index
     *            index
     */
    public static void setCompData(TableValueSetter ts, Map.Entry<String, DynamicObject> entryMap,
                                   List<String> properties, int index) {
        // Fills row index of the setter from one component row. Exceptions raised while reading a
        // property are collected and logged once at the end, so one bad field does not stop the
        // rest of the row.
        DynamicObject col = entryMap.getValue();
        String entryId = entryMap.getKey();
        StringBuilder logMsg = new StringBuilder();
        // srcentryid and entryid both receive the map key, not a value read from the row.
        // purlistseq is never copied.
        for (String pro : properties) {
            if ("srcentryid".equals(pro)) {
                ts.set(pro, entryId, index);
            } else if ("turns".equals(pro)) {
                String turns = col.getString("turns");
                if (null != turns && turns.trim().length() > 0) {
                    ts.set(pro, turns, index);
                } else {
                    ts.set(pro, "1", index);
                }
            } else if ("purlistseq".equals(pro)) {
                continue;
            } else if ("entryid".equals(pro)) {
                ts.set(pro, entryId, index);
            } else {
                // Properties that the row's type lacks are skipped. Referenced objects are written
                // as their primary key, and other values are written as they are.
                DynamicProperty property = col.getDynamicObjectType().getProperty(pro);
                if (null == property) {
                    continue;
                }
                try {
                    Object proVal = col.get(pro);
                    if (proVal instanceof DynamicObject) {
                        ts.set(pro, ((DynamicObject) proVal).getPkValue(), index);
                    } else {
                        ts.set(pro, proVal, index);
                    }
                } catch (Exception e) {
                    logMsg.append("###set property exception：").append(e.getMessage()).append('；');
                }
            }
        }
        log.info(logMsg.length() == 0 ? "###set setCompData:" : logMsg.toString());
    }

    /**
     * 商机物品过滤
     * 
     * @param parentObj
     * @param sourceType
     * @return
     */
    public static QFilter getBidMaterialFilter(DynamicObject parentObj, String sourceType) {
        // Builds an id-in filter for selectable business items from the parent's source. When the
        // parent has no source, the filter is built from an empty id set.
        Set<Object> ids = new HashSet<>(16);
        DynamicObject source = parentObj.getDynamicObject("source");

        if (Objects.nonNull(source)) {
            // Sources flagged sceneitem resolve items through sourcing scenes: the parent's own
            // scene when one is set, otherwise the scenes listed in the source's entries.
            if (source.getBoolean("sceneitem")) {
                DynamicObject scene = parentObj.getDynamicObject("scene");
                Set<Object> sceneIds = new HashSet<>(16);
                if (Objects.nonNull(scene)) {
                    sceneIds.add(scene.getPkValue());
                } else {
                	DynamicObjectCollection sceneCols = source.getDynamicObjectCollection("entryentity");
                    // With no sourceType, scenes whose purchase-type number equals DIRECT_PUR are
                    // excluded. With a sourceType, only scenes whose purchase-type number equals
                    // it are kept, and scenes without a purchase type are dropped.
                    if (Objects.isNull(sourceType)) {
                        // 过滤掉采购方式为直接采购的货源方案
                        sceneIds = sceneCols.stream().filter(col->!Objects.equals(col.getString("purtype.number"),
                                SourceTypeEnums.DIRECT_PUR.getValue())).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    } else {
                        // 只保留采购方式为指定类型的货源方案
                        sceneIds = sceneCols.stream().filter(col->(boolean)Optional.ofNullable(col.getDynamicObject("purtype")).map(type-> Objects.equals(sourceType,type.getString("number"))).orElse(false))
                                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    }
                    
                }
                // 货源方案 商机物品，直接过滤出 货源方案下的商机物品
                QFilter qFilter = new QFilter("entryid", "in", sceneIds);
                // The src_decisionitem rows linked to those scenes by entryid give the item ids
                // through their fbasedataid.
                DynamicObjectCollection cols = QueryServiceHelper.query("src_decisionitem", "fbasedataid id", qFilter.toArray());
                ids = cols.stream().map(col -> col.getLong("id")).collect(Collectors.toSet());
            } else {
                // 货源清单 商机物品
                DynamicObjectCollection cols = QueryServiceHelper.query("src_demandf7two", "id,source", new QFilter[] { new QFilter("source", "=", source.getPkValue()) });
                ids = cols.stream().map(col -> col.getLong("id")).collect(Collectors.toSet());
            }

        }
        return new QFilter("id", "in", ids);
    }

    /**
     * Runs the SrcDemandPushPurListFieldEnablePlugin extension on the view when one is registered;
     * otherwise the call does nothing.
     */
    public static void setBidMaterialDisplay(IFormView view) {
        IExtPluginHandler handler = (IExtPluginHandler) ExtPluginFactory.getInstance().getExtPluginInstance("SrcDemandPushPurListFieldEnablePlugin");
        if (null != handler) {
            ExtPluginContext context = new ExtPluginContext();
            context.setView(view);
            handler.process(context);
        }
    }

    /**
     * 获取采购品类Id
     * 
     * @param dataEntity
     * @return
     */
    public static Set<Object> getCategoryIds(DynamicObject dataEntity) {
        // Collects ids from the scene's category multi-select and skips rows without a referenced
        // category. Returns an empty set when there is no scene.
        Set<Object> categoryIds = new HashSet<>(16);
        DynamicObject sceneObj = dataEntity.getDynamicObject("scene");
        if (null != sceneObj) {
            DynamicObjectCollection categoryCollection = sceneObj.getDynamicObjectCollection("category");
            for (DynamicObject category : categoryCollection) {
                DynamicObject baseDataObj = category.getDynamicObject("fbasedataid");
                if (null != baseDataObj) {
                    categoryIds.add(baseDataObj.getPkValue());
                }
            }
        }

        return categoryIds;
    }

    /**
     * 按分录行的品类设置物料过滤条件
     * 
     * @param iDataModel
     * @param row
     * @param formShowParameter
     */
    public static void setMaterialFilter(IDataModel iDataModel, int row, ListShowParameter formShowParameter) {
        // Reads the category of the given entry row. If the row or its category is missing, no
        // filter is set; otherwise the material list is limited to materials whose group equals
        // that category.
        Object categoryId = Optional.ofNullable(iDataModel.getEntryRowEntity("entryentity", row)).map(object -> object.getDynamicObject("category")).map(DataEntityBase::getPkValue).orElse(null);
        if (Objects.nonNull(categoryId)) {
            formShowParameter.getListFilterParameter().setFilter(new QFilter("group.id", "=", categoryId));
        }

    }

    /**
     * 根据商机物品供应商数据生成邀请供应商数据
     * 
     * @param billObj
     * @param inviteSupObj
     */
    public static void createInviteSupEntryByItemSup(DynamicObject billObj, DynamicObject inviteSupObj) {
        // Collects supplier ids from every item-supplier entry, keeping repeats, then rebuilds and
        // saves the invite-supplier entries. Without item-supplier data the list is empty, so the
        // entries are cleared and saved with none added.
        List<Object> supIdList = new ArrayList<>();
        // 读取商机物品供应商数据
        DynamicObject itemSupplier = TemplateUtil.getComponentData(billObj.getString("id"), "src_itemsupplier");
        DynamicObjectCollection itemSupCols;
        if (null != itemSupplier) {
            itemSupCols = itemSupplier.getDynamicObjectCollection("entryentity");
            for (DynamicObject itemSupCol : itemSupCols) {
                DynamicObjectCollection supCols = itemSupCol.getDynamicObjectCollection("supplier");
                List<Long> currSupIdList = supCols.stream()
                        .map(supCol -> supCol.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                supIdList.addAll(currSupIdList);
            }
        }
        // 写入邀请供应商单据并保存
        setInviteSupData(billObj, inviteSupObj, supIdList);
        SaveServiceHelper.save(new DynamicObject[] { inviteSupObj });
    }

    /**
     * 根据邀请供应商创建定包供应商单据数据。
     * 
     * @param entry
     * @param obj
     * @param objList
     * @param packageObj
     */
    public static void createSupplierObj(DynamicObject entry, DynamicObject obj, List<DynamicObject> objList,
            Object packageObj,boolean isExistNotifyNode) {
        // Builds an unsaved src_bidopensupplier for one package from an invite entry and appends
        // it to objList; saving is left to the caller. Supplier, qualification, agent and contact
        // fields come from the entry, and entryparentid comes from the bill's parentid.
        DynamicObject bidOpenSupplier = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");
        bidOpenSupplier.set("billid", obj.getPkValue());
        bidOpenSupplier.set("package", packageObj);
        bidOpenSupplier.set("suppliertype", entry.getString("suppliertype"));
        bidOpenSupplier.set("supplier", entry.get("supplier"));
        bidOpenSupplier.set("isinvite", entry.get("isinvite"));
        bidOpenSupplier.set("entryparentid", obj.get("parentid"));
        bidOpenSupplier.set("isdownload", entry.get("isdownload"));
        bidOpenSupplier.set("ispuragent", entry.get("ispuragent"));
        bidOpenSupplier.set("isfeeagent", entry.get("isfeeagent"));
        bidOpenSupplier.set("ispuraptitude", entry.get("ispuraptitude"));
        bidOpenSupplier.set("isexemptapt", entry.get("isexemptapt"));
        bidOpenSupplier.set("isaptitude", entry.get("isaptitude"));
        bidOpenSupplier.set("aptitudenote", entry.get("aptitudenote"));
        bidOpenSupplier.set("societycreditcode", entry.get("societycreditcode"));

        DynamicObjectCollection rows = entry.getDynamicObjectCollection("supplieruser");
        // Supplier users are copied only when the entry has at least one.
        if (null != rows && rows.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForObject(bidOpenSupplier, rows, "supplieruser");
        }
        DynamicObject srcType = obj.getDynamicObject("srctype");
        if (Objects.nonNull(srcType)) {
            boolean isNeedInvite = srcType.getBoolean("isneedinvite");
            // When the source flow needs no invitation and the flow has no notify node, the
            // supplier is confirmed from the start. When srctype is missing, this check is
            // skipped.
            if (!isNeedInvite && !isExistNotifyNode) {//无需邀请且流程不存在通知节点
                bidOpenSupplier.set("isconfirm", Boolean.TRUE);// 是否中标字段默认为勾选
            }
        }
        
        //若采购来源为快速采购，则中标供应商默认拟中标、成交
        DynamicObject sourceObj = obj.getDynamicObject("sourceclass");
    	 // Quick-purchase sources always end up confirmed, not abandoned and tendered, whatever
    	 // the check above decided.
    	 if (null != sourceObj && Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"))) {
    		 bidOpenSupplier.set("isconfirm", Boolean.TRUE);
    		 bidOpenSupplier.set("isabandon", Boolean.FALSE);
    		 bidOpenSupplier.set("istender", Boolean.TRUE);
         }
        
        bidOpenSupplier.set("linkman", entry.getString("linkman"));
        bidOpenSupplier.set("duty", entry.getString("duty"));
        bidOpenSupplier.set("phone", entry.getString("phone"));
        bidOpenSupplier.set("address", entry.getString("address"));
        bidOpenSupplier.set("email", entry.getString("email"));
        objList.add(bidOpenSupplier);
    }

    /**
     * 比选供应商
     *
     * @param projectObj
     * @param entryCols
     * @param objList
     */
    public static void createTenderSupEntry(DynamicObject projectObj, DynamicObjectCollection entryCols,
            List<DynamicObject> objList) {
        // Starts from the package_supplier keys already stored for the project, so existing
        // bid-open suppliers are not created again. New keys are added as objects are built, so
        // repeats within entryCols are skipped too.
        Set<String> packageSupplierSet = SupplierUtil.getPackageId_SupplierIdSet(SrmCommonUtil.getPkValue(projectObj), 0L, 0L, "src_bidopensupplier");
        // 采购流程节点是否存在通知节点
        boolean isExistNotifyNode = PdsFlowConfigUtils.existsSpecificNode(projectObj, PdsBizNodeEnums.NOTIFY.getValue());
        for (DynamicObject entry : entryCols) {
            boolean isinvite = entry.getBoolean("isinvite");
            // 未勾选邀请供应商，则不进行单据回填
            if (!isinvite) {
                continue;
            }
            // Falls back to the raw supplier field when supplier.id reads as 0.
            long supplierId = entry.getLong("supplier.id");
            if (supplierId == 0L) {
                supplierId = entry.getLong("supplier");
            }
            // For managetypes other than "1" and "3", the supplier is tied to the entry's own
            // package, with keys such as "101_55" for package 101 and supplier 55. For "1" and "3"
            // it is tied to every package of the project, which is queried again for each entry.
            if (!projectObj.getString("managetype").equals("1") && !projectObj.getString("managetype").equals("3")) {
                String key = String.valueOf(entry.getLong("package.id")) + '_'
                        + String.valueOf(supplierId);
                if (packageSupplierSet.add(key)) {
                    createSupplierObj(entry, projectObj, objList, entry.get("package"),isExistNotifyNode);
                }
            } else {
                DynamicObjectCollection rows = QueryServiceHelper.query("src_packagef7", "id",
                        new QFilter[] { new QFilter("project", "=", projectObj.getPkValue()) });
                for (DynamicObject row : rows) {
                    String key = String.valueOf(row.getLong("id")) + '_'
                            + String.valueOf(supplierId);
                    if (packageSupplierSet.add(key)) {
                        createSupplierObj(entry, projectObj, objList, row.get("id"),isExistNotifyNode);
                    }
                }
            }
        }
    }

    /**
     * Returns the id of the project's "ByItem" package, or 0 when the project has none.
     */
    public static long getNoPackageNameId(long projectId) {
        QFilter packageFilter = new QFilter("project", "=", projectId);
        packageFilter.and("packagename", "in", "ByItem");
        DynamicObject packageObj = BusinessDataServiceHelper.loadSingle("src_packagef7",
                "id", packageFilter.toArray());
        if (packageObj == null) {
            return 0L;
        } else {
            return SrmCommonUtil.getPkValue(packageObj);
        }
    }

    /**
     * 判断采购清单状态.
     * 
     * @param model
     *            单据数据
     * @param status
     *            状态值
     * @return true:采购清单status , false:采购清单!=status
     */
    public static boolean checkPurlistStatus(IDataModel model, String status) {
        // The model's data-entity key is used as the purchase-list id. The result is true only
        // when that bill exists and its billstatus equals status exactly; a missing bill gives
        // false.
        long projectId = PdsCommonUtils.object2Long(model.getDataEntity().getPkValue());
        DynamicObjectCollection purlistCols = QueryServiceHelper.query("src_purlist", "id,billstatus",
                new QFilter[] { new QFilter("id", "=", projectId) });
        if (purlistCols.size() > 0) {
            String billstatus = purlistCols.get(0).getString("billstatus");
            if (status.equals(billstatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断项目下是否有采购清单数据.
     * @param view view
     * @param model model
     * @return boolean
     */
    public static boolean isContainPurlistComp(IFormView view, IDataModel model) {
        // True when at least one component key of the entity's template is also a purchase-list
        // component key.
        List<String> compKeyList = TemplateUtil.getCompKeyList(model.getDataEntity(true));
        Set<String> purlistCompKey = TemplateUtil.getPurListCompKeySet();
        return PdsCommonUtils.getIntersectSet(new HashSet<>(compKeyList), purlistCompKey).size() > 0;
    }

    /**
     * The answer depends only on whether compKey is in the purchase-list component key set.
     */
    public static boolean isPurlistComp(IFormView view, IDataModel model, String compKey) {
        Set<String> purlistCompKey = TemplateUtil.getPurListCompKeySet();
        return purlistCompKey.contains(compKey);
    }

    /**
     * Syncs a quick-purchase decision component with the tender bill's package-supplier pairs. It
     * acts only for a view whose parent is src_decision or src_predecision, in a quick purchase
     * that is not public. Rows whose package, supplier id and name group has no matching pair are
     * deleted, and pairs still without rows get new rows built from the project's purchase-list
     * component.
     */
    public static void quickBuildPurListData(IFormView iFormView) {
        IFormView parentView = iFormView.getParentView();
        if (parentView == null) {
            return;
        }
        List<String> nodeNames = new ArrayList<>(2);
        nodeNames.add("src_decision");
        nodeNames.add("src_predecision");
        if (!nodeNames.contains((parentView.getEntityId()))) {
            return;
        }
        if (!SrcQuickPurUtil.isQuickPurchase(iFormView, nodeNames)) {
            return;
        }
        if (SrcQuickPurUtil.isPublicQuickPurchase(iFormView)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) iFormView.getModel();
        Object projectId = parentView.getModel().getDataEntity().getPkValue();
        // 采购清单单据
        DynamicObject purListObj = BusinessDataServiceHelper.loadSingle(projectId, "src_purlist");
        List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(purListObj);
        for (String compKey : compKeys) {
            // Only the component that matches this view is processed, and the src_purlist_item
            // component is never rebuilt.
            if (Objects.equals("src_purlist_item", compKey) || !Objects.equals(compKey, iFormView.getEntityId())) {
                continue;
            }
            //控制包件+供应商唯一
            List<String> supObjList = SrcQuickPurUtil.getTenderBillF7SupplierAndPackage(projectId);
            //找到快速采购所在的节点数据
            DynamicObjectCollection cols = model.getEntryEntity("entryentity");
            // Keys take the form package id|supplier id|supplier name, the same form as the pairs
            // in supObjList, so a group and a pair match as plain strings.
            Map<String, List<DynamicObject>> groupMap = cols.stream()
                    .collect(Collectors.groupingBy(col -> col.getString("package.id")+ "|" + col.getString("supplier.id") + "|" + col.getString("supplier.name")));
            //待删除的行索引
            Set<Integer>seqSet = new HashSet<>();
            // remove tests membership and consumes the pair at once, so after the loop supObjList
            // holds only pairs that have no rows yet. Example: pairs [1|7|A, 1|8|B] with rows for
            // 1|7|A and 2|9|C delete the 2|9|C rows and leave 1|8|B to be added.
            for (Map.Entry<String,List<DynamicObject>> entry : groupMap.entrySet()) {
                // 已存在的包件+供应商从列表中移除，不在列表中的分录行待删除
                if (!supObjList.remove(entry.getKey())) {
                    // seq counts from 1, while deleteEntryRows takes indexes counted from 0.
                    seqSet.addAll(entry.getValue().stream().map(row -> row.getInt("seq") - 1).collect(Collectors.toSet()));
                }
            }
            if (!CollectionUtils.isEmpty(seqSet)) {
                iFormView.getModel().deleteEntryRows("entryentity",seqSet.stream().mapToInt(Integer::valueOf).toArray());
            }
            //追加新的数据
            if (!CollectionUtils.isEmpty(supObjList)) {
                // Item-supplier limits apply only to managetype "3". An empty map lets every
                // supplier of a package onto every row of that package.
                Map<Long, Set<Long>> itemSupMap = getItemSupplierMap(parentView.getModel().getDataEntity(true));
                DynamicObject purListCompObj = TemplateUtil.getComponentData(String.valueOf(projectId), compKey);
                DynamicObjectCollection rows = purListCompObj.getDynamicObjectCollection("entryentity");
                EntryGrid entryGrid = (EntryGrid) iFormView.getControl("entryentity");
                // Without the entry grid the method stops before adding rows, although the
                // deletions above have already been applied.
                if (null == entryGrid) {
                    return;
                }
                List<String> properties = kd.scm.pds.common.util.DynamicObjectUtil.getContainerProperties(entryGrid);
                // These three properties are left out of the copy; buildData sets suppliername
                // itself from the pair.
                removeInvalidProperties(properties);
                TableValueSetter ts = new TableValueSetter();
                buildData(rows, properties, ts, supObjList, itemSupMap);
                model.batchCreateNewEntryRow("entryentity", ts);
            }
        }
    }

    private static void removeInvalidProperties(List<String> properties) {
        properties.remove("purlistseq");
        properties.remove("suppliername");
        properties.remove("costdetail");
    }

    /**
     * Writes one new row for each pair of purchase-list row and matching package-supplier string.
     * i counts only rows actually written, so setter indexes stay contiguous: a row in package 1
     * with pairs 1|7|A and 1|8|B produces rows 0 and 1.
     */
    private static void buildData(DynamicObjectCollection rows, List<String> properties, TableValueSetter ts,
                                  List<String> supObjList, Map<Long, Set<Long>> itemSupMap) {
        int i = 0;
        for (DynamicObject row : rows) {
            for (String supplierAndPackage : supObjList) {
                // A pair matches when its package id equals the row's and, if item-supplier data
                // exists, the supplier id is in the set stored under the row's id.
                String packageId = row.getString("package.id");
                // 格式：包件id|供应商id|供应商名称
                String[] arr = supplierAndPackage.split("\\|");
                // 属于同一个包且当前供应商存在对应的商机物品上
                if (Objects.equals(packageId, arr[0]) &&
                        (itemSupMap.size() == 0 || itemSupMap.getOrDefault(row.getLong("id"), Collections.emptySet()).contains(PdsCommonUtils.object2Long(arr[1])))) {
                    // 商机物品信息映射设置物资信息
                    for (String pro : properties) {
                        Object obj = row.get(pro);
                        // The supplier comes from the pair, not from the source row, and its name
                        // is set on the same row.
                        if ("supplier".equals(pro)) {
                            ts.set(pro, arr[1], i);
                            ts.set("suppliername", arr[2], i);
                        } else if (obj instanceof DynamicObject) {
                            // Referenced objects are flattened: packagename to the package's name,
                            // compkey to the number, and any other reference to its primary key.
                            if ("packagename".equals(pro)) {
                                ts.set(pro, ((DynamicObject) obj).getString("packagename"), i);
                            } else if ("compkey".equals(pro)) {
                                ts.set(pro, ((DynamicObject) obj).getString("number"), i);
                            } else {
                                ts.set(pro, ((DynamicObject) obj).getPkValue(), i);
                            }
                        } else if ("entrystatus".equals(pro)) {
                            // New rows are always opened and of bill type "2", whatever the source
                            // row holds.
                            ts.set(pro, ProjectStatusEnums.OPENED.getValue(), i);
                        } else if (Objects.equals("billtype", pro)) {
                            ts.set(pro, "2", i);
                        } else if (obj instanceof DynamicObjectCollection) {
                            // Collection fields are copied through cloneAttachment.
                            ts.set(pro, PdsCommonUtils.cloneAttachment(row, pro), i);
                        } else {
                            try {
                                ts.set(pro, row.get(pro), i);
                            } catch (Exception exception) {
                                // A value the setter rejects is logged and skipped, so the rest of
                                // the row is still filled.
                                BizLog.log(exception.getMessage());
                            }
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 根据类型，加载当前所有采购清单相关的目录数据.
     * @param entityName 实体标识
     * @param pkId 单据id
     * @return 单据对象
     */
    public static Map<String, DynamicObject> getPurlistCompDataMap(String entityName, long pkId) {
        // Returns component data keyed by component key, for each purchase-list component the
        // bill's template lists. The map is empty when the bill does not exist, has no components,
        // or none of them has data.
        Map<String, DynamicObject> compMap = new HashMap<>(1);
        if (QueryServiceHelper.exists(entityName, pkId)) {
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pkId, entityName);
            List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(billObj);
            Set<String> purlistCompKeySet = TemplateUtil.getPurListCompKeySet();
            if (null != compKeyList && compKeyList.size() > 0 ) {
                for (String compKey :compKeyList) {
                    if (purlistCompKeySet.contains(compKey)) {
                        DynamicObject compObj = TemplateUtil.getComponentData(billObj.getPkValue(), entityName,
                                compKey);
                        if (null != compObj) {
                            compMap.put(compKey, compObj);
                        }
                    }
                }
            }
        }
        return compMap;
    }

    /**
     * 获取所有采购清单数据并去除重复的.
     * @return 所有采购清单数据并去除重复的
     */
    public static Map<String, DynamicObject> getPurlistAllEntryMap(long projectId) {
        // Tries src_purlist, then src_project, src_biddoc and src_bidpublish, and uses the first
        // bill type that has purchase-list component data.
        Map<String, DynamicObject> purlistMap = new HashMap<>(16);
        Map<String, DynamicObject> compMap = getPurlistCompDataMap("src_purlist", projectId);
        if (null == compMap || compMap.size() == 0) {
            compMap = getPurlistCompDataMap("src_project", projectId);
        }
        if (null == compMap || compMap.size() == 0) {
            compMap = getPurlistCompDataMap("src_biddoc", projectId);
        }
        if (null == compMap || compMap.size() == 0) {
            compMap = getPurlistCompDataMap("src_bidpublish", projectId);
        }
        // 根据采购清单ID去除重复的维度
        for (Map.Entry<String, DynamicObject> entry : compMap.entrySet()) {
            if (null == entry) {
                continue;
            }
            DynamicObjectCollection rows = entry.getValue().getDynamicObjectCollection("entryentity");
            if (null == rows || rows.size() == 0) {
                continue;
            }
            // Keeps the first row for each purchase-list id within a component. putAll lets a
            // later component's row replace an earlier one with the same id, and HashMap iteration
            // order decides which component comes later.
            Map<String, DynamicObject> entryMap = rows.stream().collect(Collectors.groupingBy(e -> e.getString("purlist.id"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
            purlistMap.putAll(entryMap);
        }
        return purlistMap;
    }

    /**
     * Ids of packages with at least one row that has a supplier and a status other than to-quote,
     * invalid, discarded or terminated. Returns an empty set when there are none.
     */
    public static Set<Long> getValidPackageIds(long projectId) {
        QFilter qfilters = getValidPackageFilter(projectId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
                "package.id", qfilters.toArray());
        if (null == rows || rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(row -> row.getLong("package.id")).collect(Collectors.toSet());
    }

    /**
     * Used by getValidPackageIds; supplier > 0 excludes rows that have no supplier.
     */
    public static QFilter getValidPackageFilter(long projectId) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", ">", 0);
        qfilters.and("entrystatus", "not in", PdsCommonUtils.buildSet(new String[] {
                ProjectStatusEnums.TOQUOTE.getValue(),
                ProjectStatusEnums.INVALID.getValue(),
                ProjectStatusEnums.DISCARDED.getValue(),
                ProjectStatusEnums.TERMINATED.getValue()}));
        return qfilters;
    }

    /**
     * Like getValidPackageIds, but keeps to-quote rows and does not require a supplier.
     */
    public static Set<Long> getNotInvalidPackageIds(long projectId) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("entrystatus", "not in", PdsCommonUtils.buildSet(new String[] {
                ProjectStatusEnums.INVALID.getValue(),
                ProjectStatusEnums.DISCARDED.getValue(),
                ProjectStatusEnums.TERMINATED.getValue()}));
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
                "package.id", qfilters.toArray());
        if (null == rows || rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(row -> row.getLong("package.id")).collect(Collectors.toSet());
    }

    /**
     * Only managetype "3" projects use item-supplier data. For other projects, or when the
     * component is missing, the map is empty, which buildData reads as no limit. Keys are
     * purchase-list ids and values are supplier id sets; when a purchase-list id repeats, the last
     * row wins.
     */
    public static Map<Long, Set<Long>> getItemSupplierMap(DynamicObject projectObj) {
        Map<Long, Set<Long>> itemSupMap = new HashMap<>(32);
        if (!"3".equals(projectObj.getString("managetype"))) {
            return itemSupMap;
        }
        DynamicObject itemSupObj = TemplateUtil.getCompData(projectObj, "src_itemsupplier");
        if (null == itemSupObj) {
            return itemSupMap;
        }
        // 存在商机物品数据，需要按照商机物品设置供应商
        DynamicObjectCollection rows = itemSupObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            itemSupMap.put(row.getLong("purlist.id"), MultiBasedataUtils.getBasedataIdSet(row, "supplier"));
        }
        return itemSupMap;
    }

    /**
     * 采购清单项目分录编辑操作.
     * @param view 单据视图
     * @param rowIndex 行索引
     * @param fieldKey 字段
     * @param args 变更参数
     */
    public static void purlistEntryEditHandle(IFormView view, int rowIndex, String fieldKey, PropertyChangedArgs args) {
        // Packs the view, the changed row, its index, the field key and the change arguments into
        // one context, then runs the extensions registered under SrcPurlistEntryEditHandler's
        // simple class name.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setSourceRow(view.getModel().getEntryRowEntity("entryentity", rowIndex));
        context.setIndex(rowIndex);
        context.setOperationKey(fieldKey);
        context.setPropertyChangeArgs(args);
        ExtPluginFactory.executeExtplugin(SrcPurlistEntryEditHandler.class.getSimpleName(), context, true);
    }

}
