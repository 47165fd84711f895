/*
 * Supports bid-opening forms by finding the opening component view, named under "src_bidopen_open"
 * in the bid-open name map, and reading its "entryentity" grid. The rows to open come from the
 * user's grid selection or from a random or sequential supplier order. getSelectIndexs does this
 * work, and the two id getters map its indexes back to package or supplier ids. In random and
 * sequential modes the index list is parked in PdsObjectPools per bill, entity and user. Other
 * helpers work out the open type, offline scoring, manual base value, project scheme and rank
 * fields, and some of them save data.
 */
package kd.scm.src.common.bidopen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * @description:开标相关工具类
 */
public class SrcBidOpenUtils {

    /**
     * Collects the package ids of rows that already carry any of the technical, business or
     * qualification open flags. Duplicate packages collapse in the set, and an empty set comes
     * back when the component view is absent.
     */
    public static Set<Long> getSelectPackageIds(IFormView view) {
        String openCompKey = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get("src_bidopen_open");
        IFormView compView = SrcComponentUtil.getComponentView(view, openCompKey);
        if (null == compView) {
            return Collections.emptySet();
        }
        DynamicObjectCollection rows = compView.getModel().getEntryEntity("entryentity");
        return rows.stream().filter(row -> row.getBoolean("istecopen") || row.getBoolean("isbizopen") || row.getBoolean("isaptopen"))
                .map(row -> SrmCommonUtil.getPkValue(row.getDynamicObject("package"))).collect(Collectors.toSet());
    }

    /**
     * Maps each index from getSelectIndexs to its row's package id. When the component view is
     * absent, the index list is empty, so the loop never reads it.
     */
    public static Set<Long> getSelectPackageIds(IFormView view, BeforeDoOperationEventArgs args, String opKey) {
        String openCompKey = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get("src_bidopen_open");
        IFormView compView = SrcComponentUtil.getComponentView(view, openCompKey);
        Set<Long> selectPackageIds = new HashSet<>(16);
        List<Integer> selectIndexs = getSelectIndexs(view, args, opKey);
        for (int i = 0; i < selectIndexs.size(); i++) {
            DynamicObject row = compView.getModel().getEntryRowEntity("entryentity", selectIndexs.get(i));
            selectPackageIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
        }
        return selectPackageIds;
    }

    /**
     * Works the same way as the package variant but reads each selected row's supplier.
     */
    public static Set<Long> getSelectSupplierIds(IFormView view, BeforeDoOperationEventArgs args, String opKey) {
        String openCompKey = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get("src_bidopen_open");
        IFormView compView = SrcComponentUtil.getComponentView(view, openCompKey);
        Set<Long> selectSupplierIds = new HashSet<>(16);
        List<Integer> selectIndexs = getSelectIndexs(view, args, opKey);
        for (int i = 0; i < selectIndexs.size(); i++) {
            DynamicObject row = compView.getModel().getEntryRowEntity("entryentity", selectIndexs.get(i));
            selectSupplierIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("supplier")));
        }
        return selectSupplierIds;
    }

    /**
     * 传入开标操作参数，可以获取选择的分标段或供应商
     */
    public static List<Integer> getSelectIndexs(IFormView view, BeforeDoOperationEventArgs args, String opKey) {
        String openCompKey = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get("src_bidopen_open");
        IFormView compView = SrcComponentUtil.getComponentView(view, openCompKey);
        if (Objects.isNull(compView)) {
            return Collections.EMPTY_LIST;
        }
        // Both the flags below and the rows come from this one component entity, so the flags and
        // the row indexes stay consistent.
        DynamicObject compObj = compView.getModel().getDataEntity(true);
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        boolean isMultiPackage = compObj.getBoolean("ismultipackage");

        //开标单是否按分标段开标
        boolean isByPackage = false;
        boolean isOpenBySupplier = false;
        // Opening by supplier never uses isByPackage. Random (2) and sequential (3) modes return
        // early, and other supplier modes fall through to manual grid selection.
        if (openCompKey.equals("src_supplier_open")) {
            boolean isNodeRank = compView.getModel().getDataEntity().getBoolean("isnoderank");
            isOpenBySupplier = true;
            String supOpenType = compObj.getString("supopentype");
            if ("2".equals(supOpenType) || "3".equals(supOpenType)) {
                // 随机开标、顺序开标
                List<Integer> indexList = null;
                // Example: bill 1001 on src_bidassess for user 7 gives the key
                // "1001_src_bidassess_index_7", so different bills, nodes and users never share a
                // list.
                String key = String.valueOf(PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue())) + '_' +
                        view.getEntityId() + '_' + "index" + '_' + String.valueOf(RequestContext.get().getCurrUserId());
                // A stored list is taken out and removed in one step. A list computed by one call
                // is returned once more by the next call, and the call after that computes it
                // again.
                Object indexListObj = PdsObjectPools.getInstance(key);
                if (null != indexListObj) {
                    indexList = (List<Integer>) indexListObj;
                    PdsObjectPools.removeInstance(key);
                }
                // The list is recomputed when nothing is stored or the stored list is empty, and
                // only a non-empty result is stored.
                if (null == indexList || indexList.size() == 0) {
                    indexList = getRandomOrSortedIndex(opKey, compObj, supOpenType, view.getEntityId(), isNodeRank);
                    if (indexList.size() > 0) {
                        PdsObjectPools.putInstance(key, indexList);
                    }
                }
                // An empty list means no row is pending for this operation. The user is told, and
                // the operation is cancelled when args is given, since args may be null.
                if (indexList.size() == 0) {
                    view.showTipNotification(ResManager.loadKDString("没有符合条件的待开标的分录，不能进行开标处理。",
                            "SrcBidOpenUtils_3", "scm-src-common"));
                    if (Objects.nonNull(args)) {
                        args.setCancel(true);
                    }
                }
                return indexList;
            }
        } else {
            // Opening by package reads isbypackage, but the qualification audit node has its own
            // flag, isbypackage_apt.
            isByPackage = compObj.getBoolean("isbypackage");
            if (view.getEntityId().equals("src_aptitudeaudit")) {
                isByPackage = compObj.getBoolean("isbypackage_apt");
            }
        }

        EntryGrid grid = compView.getControl("entryentity");
        List<Integer> selectIndexs = new ArrayList<>();
        // Because && binds tighter than ||, this reads as (multi-package and by package) or
        // opening by supplier.
        if (isMultiPackage && isByPackage || isOpenBySupplier) {
            //多包，按分标段开标方式，需要判断是否选中
            int[] indexs = grid.getSelectRows();
            // With nothing selected in a mode that needs a selection, the user gets a message for
            // that mode, the operation is cancelled and an empty list is returned.
            if (indexs == null || indexs.length == 0) {
                if (isOpenBySupplier) {
                    view.showTipNotification(ResManager.loadKDString("该项目需要分供应商开标，请选择需要处理的供应商。",
                            "SrcBidOpenUtils_4", "scm-src-common"));
                } else {
                    view.showTipNotification(ResManager.loadKDString("该项目需要分标段开标，请选择需要处理的标段。",
                            "SrcBidOpenUtils_5", "scm-src-common"));
                }
                if (Objects.nonNull(args)) {
                    args.setCancel(true);
                }
                return Collections.emptyList();
            }
            if (isOpenBySupplier) {
                // Choosing several suppliers triggers a message and cancels the operation, but the
                // loop below still returns every selected index.
                if (indexs.length > 1) {
                    view.showTipNotification(ResManager.loadKDString("该项目按供应商开标，每次只能选择一家供应商进行开标。", "SrcBidOpenUtils_6", "scm-src-common"));
                    if (Objects.nonNull(args)) {
                        args.setCancel(true);
                    }
                }
            }
            for (int index : indexs) {
                selectIndexs.add(index);
            }
        } else {
            //其他类型，不需要判断是否选中
            for (int i = 0; i < rows.size(); i++) {
                selectIndexs.add(i);
            }
        }
        return selectIndexs;
    }

    /**
     * @Description: 供应商开标随机或顺序模式下，获取选择开标对象
     */
    public static List<Integer> getRandomOrSortedIndex(String opKey, DynamicObject compObj, String supOpenType, String entityName, boolean isNodeRank) {
        // Keeps only the rows still pending for opKey and sorts them by rank, lowest first.
        // aptopen keeps rows not yet qualification-opened, and bizopen keeps rows that are
        // technically opened but not business-opened. Any other key keeps rows that are not
        // technically opened.
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return Collections.emptyList();
        }
        List<DynamicObject> sortedList = null;
        if ("aptopen".equals(opKey)) {
            sortedList = rows.stream().filter(e -> !e.getBoolean("isaptopen")).sorted(Comparator.comparing(row -> row.getInt("rank"))).collect(Collectors.toList());
        } else if ("bizopen".equals(opKey)) {
            sortedList = rows.stream().filter(e -> e.getBoolean("istecopen") && !e.getBoolean("isbizopen")).sorted(Comparator.comparing(row -> row.getInt("rank"))).collect(Collectors.toList());
        } else {
            sortedList = rows.stream().filter(e -> !e.getBoolean("istecopen")).sorted(Comparator.comparing(row -> row.getInt("rank"))).collect(Collectors.toList());
        }
        if (null == sortedList || sortedList.size() == 0) {
            return Collections.emptyList();
        }
        // Ranks are drawn only in random mode and only while the lowest pending rank is 0. Once
        // ranks are saved, later calls just follow the rank order, as in sequential mode.
        if ("2".equals(supOpenType) && sortedList.get(0).getInt("rank") == 0) {
            //随机开标
            Collections.shuffle(sortedList);
            // The shuffled rows are matched to their src_bidopensupplier records through
            // srcentryid. Only the rank fields are loaded, because only those are changed and
            // saved.
            Set<Long> idSet = sortedList.stream().map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
            DynamicObject[] supRows = BusinessDataServiceHelper.load("src_bidopensupplier", "rank,aptrank,tecrank,bizrank", new QFilter[]{new QFilter("id", "in", idSet)});
            int rank = 1;
            for (DynamicObject obj : sortedList) {
                for (DynamicObject supRow : supRows) {
                    if (supRow.getLong("id") == obj.getLong("srcentryid")) {
                        updateRank(supRow, rank, entityName, isNodeRank);
                        break;
                    }
                }
                // The rank counter follows shuffled position. Example: pending rows A, B and C
                // shuffled to C, A, B give C rank 1, A rank 2 and B rank 3, and a row with no
                // matching record still uses up a number.
                rank++;
            }
            PdsCommonUtils.saveDynamicObjects(supRows);
        }
        // 按照顺序开标
        int index = 0;
        // Converts the first sorted row, which after a shuffle is the one ranked 1, into its
        // position in the full unfiltered rows. This position is the grid index the callers use.
        for (DynamicObject row : rows) {
            if (row.getLong("srcentryid") == sortedList.get(0).getLong("srcentryid")) {
                break;
            }
            index++;
        }
        List<Integer> indexList = new ArrayList<>(1);
        indexList.add(index);
        return indexList;
    }

    /**
     * @description: 获取开标方式，未设置时按是否有评标节点确定并保存
     */
    public static String getOpenType(IFormView view) {
        DynamicObject billObj = view.getModel().getDataEntity();
        String openType = billObj.getString("opentype");
        // A blank open type becomes "2" when the bill's template contains a src_bidassess node,
        // otherwise "1". It is saved at once, so later calls read the stored value.
        if (StringUtils.isBlank(openType)) {
            if (SrcBidCompTplUtil.hasNode(billObj, "src_bidassess")) {
                openType = "2";
            } else {
                openType = "1";
            }
            billObj.set("opentype", openType);
            SaveServiceHelper.save(new DynamicObject[]{billObj});
        }
        return openType;
    }

    /**
     * @description: 是否线下评分
     */
    public static boolean isOfflineScore(long projectId) {
        // The config record is looked up by the project id. A missing record means online scoring,
        // and scoretype "2" means offline.
        DynamicObject bidOpenCfgObj = QueryServiceHelper.queryOne("src_bidopen_config", "scoretype", new QFilter[]{new QFilter("id", "=", projectId)});
        if (null == bidOpenCfgObj) {
            return false;
        }
        return "2".equals(bidOpenCfgObj.getString("scoretype"));
    }

    /**
     * @description:资格审查2的开标操作判断
     */
    public static boolean isAptitudeAudit2Open(IFormView view, String opkey) {
        // Returns true only on the src_aptitudeaudit2 form and only for the four opening
        // operations all, technical, business and qualification.
        if (Objects.equals(view.getEntityId(), "src_aptitudeaudit2")) {
            return Objects.equals(opkey, "allopen") || Objects.equals(opkey, "tecopen") || Objects.equals(opkey, "bizopen") || Objects.equals(opkey, "aptopen");
        }
        return false;
    }

    /**
     * @description: 是否为人工先开标基准价
     */
    public static boolean isManualBidBaseValue(DynamicObject projectObj, DynamicObject schemeObj) {
        // Null inputs, or a project object whose entity type is bos_list, always give false.
        if (null == schemeObj || null == projectObj || projectObj.getDataEntityType().getName().equals("bos_list")) return false;
        // Only rank type "6" checks the flow config parameter isManualBidBaseValue. The lookup
        // uses the project's source flow id and project id and defaults to false.
        if ("6".equals(schemeObj.getString("ranktype"))) {
            long sourceFlowId = projectObj.getLong("srctype.id");
            return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isManualBidBaseValue", false, projectObj.getLong("id")));
        }
        return false;
    }


    /**
     * @description: 设置项目方案
     */
    public static void setProjectSchemeValue(IFormView view, PropertyChangedArgs evt) {
        // Only the first change in the change set is used to pick the entry row.
        int index = evt.getChangeSet()[0].getRowIndex();
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", index);
        long schemeId = row.getLong("scheme.id");
        // An empty scheme on the row clears proscheme.
        if (schemeId == 0) {
            view.getModel().setValue("proscheme", null);
            return;
        }
        // The project scheme is found by the parent view's project id together with the row's
        // scheme id. proscheme is cleared when no such scheme exists.
        QFilter qfilter = new QFilter("projectid", "=", view.getParentView().getModel().getDataEntity().getLong("id"));
        qfilter.and("schemeid", "=", schemeId);
        DynamicObject proSchemeObj = QueryServiceHelper.queryOne("src_scheme", "id", qfilter.toArray());
        if (null == proSchemeObj) {
            view.getModel().setValue("proscheme", null);
            return;
        }
        view.getModel().setValue("proscheme", proSchemeObj.getLong("id"));
    }

    /**
     * 是否发标前开技术标
     *
     * @param projectObj 项目对象
     */
    public static boolean isOpenTecBeforePublish(DynamicObject projectObj) {
        if (null == projectObj) {
            return false;
        }
        // The flow config parameter isOpenTecBeforePublish is read by the project's source flow id
        // and project id, and defaults to false.
        long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
        return PdsCommonUtils.object2Boolean(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "isOpenTecBeforePublish", false, SrmCommonUtil.getPkValue(projectObj)));
    }

    /**
     * @description: 设置rank
     */
    public static void updateRank(DynamicObject row, int rank, String entityName, boolean isNodeRank) {
        // rank is always set. With per-node ranking, only the current node's field is set as well,
        // for example rank 2 on src_compare sets bizrank to 2. Any other entity sets tecrank and
        // bizrank but leaves aptrank.
        row.set("rank", rank);
        if (isNodeRank) {
            // 按节点保存
            switch (entityName) {
                case "src_aptitudeaudit":
                    row.set("aptrank", rank);
                    break;
                case "src_bidassess":
                    row.set("tecrank", rank);
                    break;
                case "src_compare":
                    row.set("bizrank", rank);
                    break;
                default:
                    row.set("tecrank", rank);
                    row.set("bizrank", rank);
                    break;
            }
        } else {
            // 所有节点使用同一排名
            row.set("aptrank", rank);
            row.set("tecrank", rank);
            row.set("bizrank", rank);
        }
    }
}
