/*
 * Performs the actual bid opening for a project inside a new transaction. Afterwards it updates
 * package open flags, may dispatch scoring tasks, sets the project's open status and runs the
 * synthesis calculation. bidOpenHadle reads filters and the operation key from the page cache and
 * calls the facade to open bid documents and, except for qualification-only opens, the price
 * lists. updateBidOpenStatus then matches cached rows against stored rows to set open flags and
 * ranks. It fills packageIds and pkgSupMap, which the later package-status update and
 * updateScoreTaskStatus read, so it must run first.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcComponentUtil;

public class SrcBidOpenConfirmHandle implements ISrcBidOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        bidOpenHadle(context);
    }

    /**
     * <h3>执行开标
     * @param context
     */
    protected void bidOpenHadle(final SrcBidOpenContext context) {

        final IFormView view = context.getView();
        boolean isNeedPushScoreTask = false;
        long projectId = PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue());
        Map<String, String> bidOpenNameMap = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity());
        String openCompKey = bidOpenNameMap.get("src_bidopen_open");
        String bidopenpackage = bidOpenNameMap.get("src_bidopenpackage");
        boolean isOpenBySupplier = false;
        // Supplier mode is chosen by which open component the facade's name map returns for
        // src_bidopen_open.
        if (openCompKey.equals("src_supplier_open")) {
            isOpenBySupplier = true;
        }
        Set<Long> packageIds = new HashSet<Long>(16);
        Map<Long, Long> pkgSupMap = new HashMap<Long, Long>(16);
        long sourceFlowId = SrmCommonUtil.getPkValue(view.getModel().getDataEntity().getDynamicObject("srctype"));
        // The manual-scoring-task flag comes from the flow config's extension parameter. When it
        // is on, automatic scoring-task dispatch is skipped unless the project is scored offline.
        boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(ExtParameterUtils
                .getExtParameterValueById("pds_flowconfig", sourceFlowId, "ismanualscoretask", false,
                        SrmCommonUtil.getPkValue(view.getModel().getDataEntity())));

        // The three filters and opKey must already be in the page cache before this handler runs.
        QFilter tecFilter = QFilter.fromSerializedString(view.getPageCache().get("tecfilter"));
        QFilter bizFilter = QFilter.fromSerializedString(view.getPageCache().get("bizfilter"));
        QFilter aptFilter = QFilter.fromSerializedString(view.getPageCache().get("aptfilter"));
        String opKey = view.getPageCache().get("opkey");

        Map<String, Object> resultMap = null;
        StringBuilder msgSb = new StringBuilder();
        // TX.requiresNew runs the opening in its own transaction, so markRollback below undoes
        // only these opening steps.
        try (final TXHandle h = TX.requiresNew()) {
            try {
                resultMap = SrcBidOpenFacade.openBidDoc(opKey, tecFilter, bizFilter, aptFilter);

                // Any later failure returns from the method, so code after the transaction sees
                // this flag true only after a full success.
                isNeedPushScoreTask = true;

                // A false succed raises a KDBizException carrying the reason; the catch below
                // shows it as a tip.
                if (!(Boolean) resultMap.get("succed")) {
                    msgSb.append(String.format(ResManager.loadKDString("开标未成功，原因：%1$s。", "SrcBidOpenConfirmHandle_0",
                            "scm-src-common"), resultMap.get("message")));
                    throw new KDBizException(msgSb.toString());
                }
                // Qualification-only opens (aptopen) do not open the price lists.
                if (!opKey.equals("aptopen")) {
                    resultMap = SrcBidOpenFacade.openPurlist(bizFilter); // 开清单
                    if (!(Boolean) resultMap.get("succed")) {
                        msgSb.append(String.format(ResManager.loadKDString("开标未成功，原因：%1$s。", "SrcBidOpenConfirmHandle_0",
                                "scm-src-common"), resultMap.get("message")));
                        throw new KDBizException(msgSb.toString());
                    }
                }

                //更新开标状态标段信息及其他标识
                updateBidOpenStatus(context, openCompKey, bidopenpackage, isOpenBySupplier, packageIds, pkgSupMap);
            } catch (Exception ex) {
                // The exception message is appended and shown, the transaction is marked for
                // rollback, and the method returns. No status update, scoring task, calculation or
                // refresh happens after a failure.
                msgSb.append(ex.getMessage());
                view.showTipNotification(msgSb.toString());
                h.markRollback();
                return;
            }
        }

        // Package-level flags are set only in supplier mode, and only for packages touched in
        // updateBidOpenStatus; an opKey outside the four cases sets nothing.
        if (isOpenBySupplier && packageIds.size() > 0) {
            switch (opKey) {
            case "aptopen":
                SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isaptopen");
                break;
            case "tecopen":
                SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "istecopen");
                break;
            case "bizopen":
                SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isbizopen");
                break;
            case "allopen":
                SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isallopen");
                break;
            }
        }

        // 判断是否开启评标任务
        boolean isBidOpenConfig = SrcBidOpenFacade.isBidOpenConfig(view.getModel().getDataEntity(true), opKey);
        // Scoring tasks go out only when the flow config enables them for this opKey, the opening
        // succeeded, and either manual scoring tasks are off or the project is scored offline.
        if (isBidOpenConfig && isNeedPushScoreTask
                && (!isManualScoreTask || SrcBidOpenUtils.isOfflineScore(projectId))) {
            // Non-qualification opens that are not qualification-audit-to-open push tasks for all
            // packages through the facade. Every other open takes the qualification path.
            if (!opKey.equals("aptopen") && !SrcBidOpenUtils.isAptitudeAudit2Open(view, opKey)) {
                resultMap = SrcBidOpenFacade.pushScoreTask(view, view.getModel().getDataEntity(), "allopen",
                        Collections.EMPTY_LIST, opKey);
            } else {
                // When suppliers must reply to qualification, existing tasks are released per
                // package and supplier through pkgSupMap. Qualification type "1" also notifies
                // suppliers first.
                if (SrcAptitudeUtils.isSupplierReplyAptitude(view.getModel().getDataEntity())) {
                    DynamicObject billObj = view.getModel().getDataEntity();
                    if ("1".equals(billObj.getString("aptitudetype"))) {
                        //供应商须回复资审信息 推送给供应商
                        SrcScoreFacade.sendScoreTaskMessage(billObj, billObj.getDataEntityType().getName(),
                                "pushaptitude");
                    }
                    //下达评标任务
                    updateScoreTaskStatus(projectId, pkgSupMap);
                } else {
                    SrcAptitudeUtils.pushScoreTask(view, Collections.EMPTY_LIST);
                }
            }
        }

        // 设置项目业务状态
        SrcBidOpenFacade.setProjectOpenStatus(projectId);
        //合成计算
        SrcBidOpenFacade.synthCalculate(view.getEntityId(), projectId);

        // resultMap holds the last facade result, from openBidDoc, openPurlist or pushScoreTask. A
        // missing succed counts as success; a false one shows the returned message in a result
        // dialog.
        boolean isSucced = (null == resultMap.get("succed") ? true : (boolean) resultMap.get("succed"));
        if (isSucced) {
            view.showMessage(
                    ResManager.loadKDString("开标成功。", "SrcBidOpenConfirmHandle_2", "scm-src-common"));
        } else {
            String message = PdsCommonUtils.object2String(resultMap.get("message"), "");
            view.showMessage(
                    ResManager.loadKDString("开标及下达评标任务结果", "SrcBidOpenConfirmHandle_3", "scm-src-common"),
                    message, MessageTypes.Default);
        }
        // Refresh reloads the form so the new open flags and status become visible.
        view.invokeOperation("refresh");

    }

    /**
     * Flags the open component's stored rows as technically, commercially or qualification opened
     * according to opKey, using the rows cached under bizobject as the selection. A cached row and
     * a stored row match when package id and supplier id agree; in package mode both supplier ids
     * are 0, so only the package counts. In supplier mode a stored row of a supplier that did not
     * tender also matches any cached row. Matched rows are saved in one batch at the end.
     */
    private void updateBidOpenStatus(SrcBidOpenContext context, String openCompKey, String bidopenpackage,
            boolean isOpenBySupplier, Set<Long> packageIds, Map<Long, Long> pkgSupMap) {
        DynamicObject compObj = SrcComponentUtil.getComponentObj(context.getView(), openCompKey);
        // With no open component on the view nothing is updated, so packageIds and pkgSupMap stay
        // empty.
        if (compObj == null) {
            return;
        }
        final long billId = PdsCommonUtils.object2Long(compObj.getPkValue());
        String selectFields = DynamicObjectUtil.getSelectfields(bidopenpackage, false);
        final DynamicObject[] packageObjs = BusinessDataServiceHelper.load(bidopenpackage, selectFields,
                new QFilter[] { new QFilter("billid", "=", billId) });
        final List<DynamicObject> packageList = new ArrayList<DynamicObject>(packageObjs.length);
        // packageObjs[0] supplies the type used for deserialization, so at least one stored row
        // must exist for billId.
        final Object[] cachedObjs = DynamicObjectSerializeUtil.deserialize(
                context.getView().getPageCache().get("bizobject"), packageObjs[0].getDynamicObjectType());
        final String opKey = context.getView().getPageCache().get("opkey");

        long maxRank = SrcBidOpenFacade.getMaxOpenRank(SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity()));

        for (final Object cachedObj : cachedObjs) {
            final DynamicObject obj = (DynamicObject) cachedObj;
            long cachedPackageId = SrmCommonUtil.getPkValue(obj.getDynamicObject("package"));
            long cachedSupplierId = getSupplierId(isOpenBySupplier, obj);

            for (final DynamicObject packageObj : packageObjs) {
                long storedPackageId = SrmCommonUtil.getPkValue(packageObj.getDynamicObject("package"));
                long storedSupplierId = getSupplierId(isOpenBySupplier, packageObj);

                // 项目开标时如果标段无人开标,标段商务标项、技术标项
                // 供应商开标指定标段/供应商未开标,需要编辑标段开标状态
                boolean isOpenUnTenderSupplier = isOpenUnTenderSupplier(isOpenBySupplier, packageObj, opKey, obj);
                // The untendered check ignores the cached row's package, so one stored row can be
                // processed and added to packageList once for each cached row.
                if ((cachedPackageId == storedPackageId && cachedSupplierId == storedSupplierId) || isOpenUnTenderSupplier) {
                    //更新技术开标状态
                    if ((opKey.equals("allopen") || opKey.equals("tecopen")) && obj.getBoolean("istecopen")) {
                        SrcBidOpenFacade.updateTecOpenStatus(packageObj);
                    }
                    //更新商务开标状态     
                    if ((opKey.equals("allopen") || opKey.equals("bizopen")) && obj.getBoolean("isbizopen")) {
                        SrcBidOpenFacade.updateBizOpenStatus(packageObj);
                    }
                    // 纯资质开标维护开标状态
                    if (opKey.equals("aptopen") && obj.getBoolean("isaptopen")) {
                        SrcBidOpenFacade.updateAptOpenStatus(packageObj);
                        // pkgSupMap keeps one supplier per package. When one package has several
                        // suppliers the last cached row wins, and in package mode the value is 0.
                        pkgSupMap.put(obj.getLong("package.id"), cachedSupplierId);
                    }
                    //设置排名
                    if (isOpenBySupplier) {
                        // A rank is assigned only once; a non-zero rank is kept. maxRank is the
                        // project's maximum open rank, read once before the loop.
                        if (packageObj.getInt("rank") == 0) {
                            SrcBidOpenUtils.updateRank(packageObj, PdsCommonUtils.object2Integer(maxRank),
                                    context.getView().getEntityId(),
                                    compObj.getBoolean("isnoderank"));
                        }
                        // packageIds is filled only in supplier mode, which matches the caller's
                        // supplier-only package-status update.
                        packageIds.add(storedPackageId);
                    }
                    packageList.add(packageObj);
                }
            }
        }
        // 最后再批量保存
        PdsCommonUtils.saveDynamicObjects(packageList);
    }

    /**
        * 更新评标任务状态
        * @param projectId 项目Id
        * @param pkgSupMap 标段与供应商对应关系
        */
    public void updateScoreTaskStatus(final long projectId, final Map<Long, Long> pkgSupMap) {
        if (pkgSupMap.size() == 0) {
            return;
        }
        final QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("bizstatus", "=", "A");
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask", "package,supplier,bizstatus",
                qfilter.toArray());
        if (rows.length == 0) {
            return;
        }
        List<DynamicObject> scoreTaskObjs = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            long packageId = (row.getLong("package.id") == 0L
                    ? SrmCommonUtil.getPkValue(PdsCommonUtils.getNoPackageNameObj(projectId))
                    : row.getLong("package.id"));
            if (null!=pkgSupMap.get(packageId) && (pkgSupMap.get(packageId) == row.getLong("supplier.id")
                    || pkgSupMap.get(packageId) == 0L)) {
                row.set("bizstatus", "B");
                scoreTaskObjs.add(row);
            }
        }
        PdsCommonUtils.saveDynamicObjects(scoreTaskObjs);
    }

    /**
     * Returns 0 in package mode, so supplier ids never prevent a package match.
     */
    private long getSupplierId(boolean isOpenBySupplier, DynamicObject obj) {
        long supplierId = 0;
        if (isOpenBySupplier) {
            supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
        }
        return supplierId;
    }

    /**
     * 
     * 校验是否 需要更新开标状态的未投标标段
     * <pre>
     *  标段不是投标标段,且满足以下任一条件:
     *  如果是技术开标/全部开标 技术开标状态=false
     *  如果是商务开标/全部开标 商务开标状态=false
     *  如果是纯资质开标 纯资质开标状态=false
     * </pre>
     */
    private boolean isOpenUnTenderSupplier(boolean isOpenBySupplier, DynamicObject packageObj, String opKey,
            DynamicObject obj) {
        // packageObj is the stored row, obj the cached row being opened: an untendered row is
        // qualification-opened along with the row the user opens.
        if (!isOpenBySupplier) {
            return false;
        }
        // 是否投标标段
        if (packageObj.getBoolean("istender")) {
            return false;
        }

        // For tec and biz opens the cached row is not consulted, so any untendered stored row not
        // yet opened for that part qualifies; for aptopen the cached row must itself be
        // qualification-opened.
        if ((opKey.equals("allopen") || opKey.equals("tecopen")) && !packageObj.getBoolean("istecopen")) {
            return true;
        }
        if ((opKey.equals("allopen") || opKey.equals("bizopen")) && !packageObj.getBoolean("isbizopen")) {
            return true;
        }
        if (opKey.equals("aptopen") && obj.getBoolean("isaptopen") && !packageObj.getBoolean("isaptopen")) {
            return true;
        }

        return false;
    }

}
