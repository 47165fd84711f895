package kd.scm.src.common.bidopen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 开标门面: what a bid opening does on the stored data.
 * <p>
 * The open rows of a project are src_bidopensupplier (one per package and supplier, billid = the
 * project) and src_bidopenpackage (one per package, billid = the project). Like the node bills, the
 * bill's open component (src_supplier_open or src_bidopen_open) has the project's pk, so the rows
 * loaded by the component's pk (SrcBidOpenConfirmHandle) are the same. Each row, and each
 * supplier document (tnd_tenderbill, tnd_quotebill), keeps per part (technical, business,
 * qualification) an open flag with its date and user: istecopen/tecopendate/tecopenuser,
 * isbizopen/bizopendate/bizopenuser, isaptopen/aptopendate/aptopenuser.
 */
public class SrcBidOpenFacade {

    /**
     * Every operation loads from both entities with the same filter, so the filter's fields have
     * to exist on both.
     */
    private static final String[] DOC_ENTITIES = {"tnd_tenderbill", "tnd_quotebill"};

    /**
     * Names of the opening component and of the entity of its stored open rows. A bill whose
     * template holds the component src_supplier_open opens by supplier (rows src_bidopensupplier);
     * any other bill opens by package with src_bidopen_open (rows src_bidopenpackage).
     */
    public static Map<String, String> getBidOpenNameMap(DynamicObject billObj) {
        // The keys are always the package-open names, so callers look up by those names and get
        // the supplier names when the bill opens by supplier.
        Map<String, String> nameMap = new HashMap<>(2);
        if (TemplateUtil.getCompKeyListByTplEntry(billObj).contains("src_supplier_open")) {
            nameMap.put("src_bidopen_open", "src_supplier_open");
            nameMap.put("src_bidopenpackage", "src_bidopensupplier");
        } else {
            nameMap.put("src_bidopen_open", "src_bidopen_open");
            nameMap.put("src_bidopenpackage", "src_bidopenpackage");
        }
        return nameMap;
    }

    /**
     * 开标书: opens the parts of the suppliers' documents (tnd_tenderbill and tnd_quotebill) that the
     * operation opens: tecopen the technical part of the documents the technical filter selects,
     * bizopen the business part (business filter), aptopen the qualification part (qualification
     * filter), allopen the technical and the business part. The filters select documents by their
     * header fields (project, supplier ...).
     *
     * @return {"succed": Boolean, "message": String}
     */
    public static Map<String, Object> openBidDoc(String opKey, QFilter tecFilter, QFilter bizFilter, QFilter aptFilter) {
        // Insertion order keeps the technical part before the business part for allopen.
        Map<String, QFilter> partFilters = new LinkedHashMap<>(2);
        switch (opKey) {
            case "tecopen":
                partFilters.put("istecopen", tecFilter);
                break;
            case "bizopen":
                partFilters.put("isbizopen", bizFilter);
                break;
            case "aptopen":
                partFilters.put("isaptopen", aptFilter);
                break;
            case "allopen":
                partFilters.put("istecopen", tecFilter);
                partFilters.put("isbizopen", bizFilter);
                break;
            default:
                // An unknown operation fails before anything is loaded or saved.
                return result(false, String.format(ResManager.loadKDString("未知的开标操作：%s", "SrcBidOpenFacade_0",
                        "scm-src-common"), opKey));
        }
        // Each part is saved before the next part loads, so a document opened for both keeps both flags.
        for (Map.Entry<String, QFilter> partFilter : partFilters.entrySet()) {
            // With allopen, a null business filter fails after the technical part is already
            // saved.
            if (null == partFilter.getValue()) {
                return result(false, ResManager.loadKDString("没有开标范围。", "SrcBidOpenFacade_1", "scm-src-common"));
            }
            List<DynamicObject> docs = new ArrayList<>();
            for (String entity : DOC_ENTITIES) {
                for (DynamicObject doc : BusinessDataServiceHelper.load(entity,
                        "istecopen,tecopendate,tecopenuser,isbizopen,bizopendate,bizopenuser,isaptopen,aptopendate,aptopenuser",
                        partFilter.getValue().toArray())) {
                    // Sets the part's flag, and stamps the date and the user, on every document
                    // the filter selects, even one already open.
                    setOpenStatus(doc, partFilter.getKey());
                    docs.add(doc);
                }
            }
            // One save per part, covering the documents of both entities.
            PdsCommonUtils.saveDynamicObjects(docs);
        }
        return result(true, "");
    }

    /**
     * 开清单: opens the price lists of the documents the business filter selects: every row of their
     * purchase-list components that is not invalid, discarded or terminated gets the status
     * "opened".
     *
     * @return {"succed": Boolean, "message": String}
     */
    public static Map<String, Object> openPurlist(QFilter bizFilter) {
        if (null == bizFilter) {
            return result(false, ResManager.loadKDString("没有开标范围。", "SrcBidOpenFacade_1", "scm-src-common"));
        }
        // Rows in these statuses keep them. Every other row is set to opened, including rows that
        // are already opened.
        Set<String> closedStatus = new HashSet<>(Arrays.asList(ProjectStatusEnums.INVALID.getValue(),
                ProjectStatusEnums.DISCARDED.getValue(), ProjectStatusEnums.TERMINATED.getValue()));
        String opened = ProjectStatusEnums.OPENED.getValue();
        Set<String> purlistCompKeys = TemplateUtil.getPurListCompKeySet();
        List<DynamicObject> comps = new ArrayList<>();
        for (String entity : DOC_ENTITIES) {
            // Only the template entries are loaded here. getCompData then reads each component's
            // rows.
            for (DynamicObject doc : BusinessDataServiceHelper.load(entity, "tplentry.tmp_bizobject", bizFilter.toArray())) {
                for (String compKey : TemplateUtil.getCompKeyListByTplEntry(doc)) {
                    DynamicObject comp = purlistCompKeys.contains(compKey) ? TemplateUtil.getCompData(doc, compKey) : null;
                    if (null == comp) {
                        continue;
                    }
                    for (DynamicObject row : comp.getDynamicObjectCollection("entryentity")) {
                        if (!closedStatus.contains(row.getString("entrystatus"))) {
                            row.set("entrystatus", opened);
                        }
                    }
                    // Each purchase-list component is saved even when none of its rows changed.
                    comps.add(comp);
                }
            }
        }
        PdsCommonUtils.saveDynamicObjects(comps);
        return result(true, "");
    }

    /**
     * Sets a package-level open flag (isaptopen, istecopen, isbizopen or isallopen) on the
     * project's src_bidopenpackage rows of the given packages once every supplier that tendered
     * for the package (src_bidopensupplier, not abandoned) is open for that part; isallopen needs
     * the technical and the business part.
     */
    public static void updatePackageOpenStatus(long projectId, Set<Long> packageIds, String flagField) {
        // A null or empty set loads and saves nothing.
        if (null == packageIds || packageIds.isEmpty()) {
            return;
        }
        QFilter supFilter = new QFilter("billid", "=", projectId);
        supFilter.and("package", "in", packageIds);
        // Only suppliers that tendered and did not abandon count. A package with no such supplier
        // gets the flag at once.
        supFilter.and("istender", "=", true);
        supFilter.and("isabandon", "=", false);
        DynamicObject[] supRows = BusinessDataServiceHelper.load("src_bidopensupplier", "package,istecopen,isbizopen,isaptopen",
                supFilter.toArray());
        Set<Long> notOpenPackageIds = new HashSet<>();
        for (DynamicObject supRow : supRows) {
            // Supplier rows have no isallopen flag, so it is derived from the technical and
            // business flags.
            boolean isOpen = "isallopen".equals(flagField) ? supRow.getBoolean("istecopen") && supRow.getBoolean("isbizopen")
                    : supRow.getBoolean(flagField);
            if (!isOpen) {
                // A single unopened supplier keeps its whole package from getting the flag.
                notOpenPackageIds.add(supRow.getLong("package.id"));
            }
        }
        QFilter pkgFilter = new QFilter("billid", "=", projectId);
        pkgFilter.and("package", "in", packageIds);
        DynamicObject[] packageRows = BusinessDataServiceHelper.load("src_bidopenpackage", "package," + flagField, pkgFilter.toArray());
        List<DynamicObject> openedRows = new ArrayList<>(packageRows.length);
        for (DynamicObject packageRow : packageRows) {
            // Rows whose flag is already true are set again and saved again.
            if (!notOpenPackageIds.contains(packageRow.getLong("package.id"))) {
                packageRow.set(flagField, true);
                openedRows.add(packageRow);
            }
        }
        PdsCommonUtils.saveDynamicObjects(openedRows);
    }

    /**
     * Whether score tasks are pushed after this opening: the project's flow has the scorer-task node
     * and the operation opens a part that experts score (technical, qualification, or all).
     */
    public static boolean isBidOpenConfig(DynamicObject billObj, String opKey) {
        // bizopen, and any unknown operation, never pushes score tasks.
        if (!"tecopen".equals(opKey) && !"aptopen".equals(opKey) && !"allopen".equals(opKey)) {
            return false;
        }
        return PdsFlowConfigUtils.existsSpecificNode(billObj, PdsBizNodeEnums.SCORERTASK.getValue());
    }

    /**
     * 下达评标任务: creates an issued score task (src_scoretask: project, package, supplier,
     * bizstatus "B") for each supplier that tendered and is open for the part the operation
     * opens (its own flag or its package's), unless it has a task already.
     *
     * @param openType   the opening the tasks are pushed for
     * @param packageIds packages to push for; empty for all
     * @param opKey      the open operation (tecopen, bizopen, aptopen, allopen)
     * @return {"succed": Boolean, "message": String}
     */
    public static Map<String, Object> pushScoreTask(IFormView view, DynamicObject billObj, String openType,
            List<Long> packageIds, String opKey) {
        long projectId = SrmCommonUtil.getPkValue(billObj);
        // bizopen maps to isbizopen and aptopen to isaptopen. tecopen, allopen and any other key
        // map to istecopen.
        String flagField = "bizopen".equals(opKey) ? "isbizopen" : "aptopen".equals(opKey) ? "isaptopen" : "istecopen";

        Map<Long, DynamicObject> packageRowMap = new HashMap<>();
        for (DynamicObject packageRow : BusinessDataServiceHelper.load("src_bidopenpackage", "package,istecopen,isbizopen,isaptopen,isallopen",
                new QFilter("billid", "=", projectId).toArray())) {
            // When several rows share a package id, the last one loaded wins.
            packageRowMap.put(packageRow.getLong("package.id"), packageRow);
        }
        Set<String> taskKeys = new HashSet<>();
        // Existing tasks are keyed "package_supplier", for example "12_34", whatever their status.
        for (DynamicObject task : QueryServiceHelper.query("src_scoretask", "package.id,supplier.id",
                new QFilter("project", "=", projectId).toArray())) {
            taskKeys.add(task.getLong("package.id") + "_" + task.getLong("supplier.id"));
        }

        QFilter supFilter = new QFilter("billid", "=", projectId);
        supFilter.and("istender", "=", true);
        supFilter.and("isabandon", "=", false);
        DynamicObject[] supRows = BusinessDataServiceHelper.load("src_bidopensupplier", "package,supplier,istecopen,isbizopen,isaptopen",
                supFilter.toArray());
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject supRow : supRows) {
            long packageId = supRow.getLong("package.id");
            // A null or empty package list means every package.
            if (null != packageIds && !packageIds.isEmpty() && !packageIds.contains(packageId)) {
                continue;
            }
            DynamicObject packageRow = packageRowMap.get(packageId);
            // The supplier's own flag for the part counts, and so do the package's flag for the
            // part and the package's isallopen.
            boolean isOpen = supRow.getBoolean(flagField)
                    || (null != packageRow && (packageRow.getBoolean(flagField) || packageRow.getBoolean("isallopen")));
            String taskKey = packageId + "_" + supRow.getLong("supplier.id");
            // add returns false for a key already held, so a supplier with a task, or a second row
            // for the same supplier and package, is skipped.
            if (!isOpen || !taskKeys.add(taskKey)) {
                continue;
            }
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("src_scoretask");
            task.set("project", projectId);
            task.set("package", packageId);
            task.set("supplier", supRow.getLong("supplier.id"));
            task.set("bizstatus", "B");
            task.set("creator", RequestContext.get().getCurrUserId());
            task.set("createtime", TimeServiceHelper.now());
            tasks.add(task);
        }
        PdsCommonUtils.saveDynamicObjects(tasks);
        // Reports success even when no task was created. The count covers new tasks only.
        return result(true, String.format(ResManager.loadKDString("已下达评标任务%s条。", "SrcBidOpenFacade_2",
                "scm-src-common"), tasks.size()));
    }

    /**
     * Recomputes the project's open status: "open" once none of its tendered suppliers (or, with
     * no supplier rows, none of its packages) waits for the business part to be opened, otherwise
     * "not open". A terminated or decided project keeps its status.
     */
    public static void setProjectOpenStatus(long projectId) {
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project", "openstatus");
        // A missing project is left alone.
        if (null == projectObj) {
            return;
        }
        String openStatus = projectObj.getString("openstatus");
        if (BidOpenStatusEnums.TERMINATED.getValue().equals(openStatus) || BidOpenStatusEnums.DECISION.getValue().equals(openStatus)) {
            return;
        }
        Map<Long, Boolean> packageOpenMap = new HashMap<>();
        for (DynamicObject packageRow : QueryServiceHelper.query("src_bidopenpackage", "package.id,isbizopen,isallopen",
                new QFilter("billid", "=", projectId).toArray())) {
            // Merged with OR, so any open row of a package makes the package count as open.
            packageOpenMap.merge(packageRow.getLong("package.id"),
                    packageRow.getBoolean("isbizopen") || packageRow.getBoolean("isallopen"), Boolean::logicalOr);
        }
        QFilter supFilter = new QFilter("billid", "=", projectId);
        supFilter.and("istender", "=", true);
        supFilter.and("isabandon", "=", false);
        DynamicObjectCollection supRows = QueryServiceHelper.query("src_bidopensupplier", "package.id,isbizopen",
                supFilter.toArray());
        boolean isPending;
        // With no supplier rows, pending means some package is not open. With no rows of either
        // kind, the project becomes "open".
        if (supRows.isEmpty()) {
            isPending = packageOpenMap.containsValue(Boolean.FALSE);
        } else {
            // A supplier waits only when neither its own business flag nor its package's flags are
            // set.
            isPending = supRows.stream().anyMatch(row -> !row.getBoolean("isbizopen")
                    && !Boolean.TRUE.equals(packageOpenMap.get(row.getLong("package.id"))));
        }
        String newStatus = isPending ? BidOpenStatusEnums.NOOPEN.getValue() : BidOpenStatusEnums.OPEN.getValue();
        // Saves only when the status actually changes.
        if (!newStatus.equals(openStatus)) {
            projectObj.set("openstatus", newStatus);
            SaveServiceHelper.save(new DynamicObject[] {projectObj});
        }
    }

    /** 合成计算 after an opening: the synthetic calculation of the project. */
    public static void synthCalculate(String entityId, long projectId) {
        SrcCalcHelper.syntheticalCalculate(entityId, projectId);
    }

    /**
     * The rank for the next supplier opened on this bill: one more than the highest rank among its
     * src_bidopensupplier rows (1 when none is ranked yet).
     */
    public static long getMaxOpenRank(long billId) {
        // Starting at 0 makes the result at least 1. For example, ranks 1 and 3 give 4.
        long maxRank = 0L;
        for (DynamicObject row : QueryServiceHelper.query("src_bidopensupplier", "rank",
                new QFilter("billid", "=", billId).toArray())) {
            maxRank = Math.max(maxRank, row.getLong("rank"));
        }
        return maxRank + 1;
    }

    /** Marks the technical part of an open row opened, now, by the current user (not saved). */
    public static void updateTecOpenStatus(DynamicObject row) {
        setOpenStatus(row, "istecopen");
    }

    /** Marks the business part of an open row opened, now, by the current user (not saved). */
    public static void updateBizOpenStatus(DynamicObject row) {
        setOpenStatus(row, "isbizopen");
    }

    /** Marks the qualification part of an open row opened, now, by the current user (not saved). */
    public static void updateAptOpenStatus(DynamicObject row) {
        setOpenStatus(row, "isaptopen");
    }

    /** Sets is{part}open, {part}opendate and {part}openuser, for the flag field is{part}open. */
    private static void setOpenStatus(DynamicObject obj, String flagField) {
        // Strips "is" and "open", so "istecopen" gives "tec". The field name has to have that
        // shape; a name shorter than six characters throws.
        String part = flagField.substring(2, flagField.length() - 4);
        obj.set(flagField, true);
        obj.set(part + "opendate", TimeServiceHelper.now());
        obj.set(part + "openuser", RequestContext.get().getCurrUserId());
    }

    private static Map<String, Object> result(boolean succed, String message) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("succed", succed);
        result.put("message", message);
        return result;
    }
}
