/*
 * Decides, for the current row, whether the business bid should be opened, and if so flags the
 * matching package object as business-opened. It also collects package and supplier ids for later
 * steps. handleBizBid reads the view, open type, row, output lists, message builder and package
 * objects from the shared SrcBidOpenContext. setBizBid mutates those same objects, so its results
 * reach the caller only through the context's lists and StringBuilder. A message line is appended
 * only when the project's flow configuration contains a comparison node or a scoring-task node.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

public class SrcBidOpenBizHandle implements ISrcBidOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        handleBizBid(context);
    }

    /**
     * <h3> 按开标类型判断是否开商务标
     * @param context
     */
    protected void handleBizBid(final SrcBidOpenContext context) {

        final IFormView view = context.getView();
        final String openType = context.getOpenType();
        final DynamicObject row = context.getRow();
        final List<Long> bizList = context.getBizList();
        final List<Long> supList = context.getSupList();
        final StringBuilder sb = context.getSb();
        final DynamicObject[] packageObjs = context.getPackageObjs();

        // Open types "1", "3", "4" and any other value all open the business bid whenever the row
        // is not yet business-opened; only "2" adds a further precondition.
        switch (openType) {
        case "1":
            if (!row.getBoolean("isbizopen")) {
                setBizBid(context, view, row, bizList, sb, packageObjs, supList);
            }
            break;
        case "2":
            // For type "2", a supplier-level open needs the technical bid already opened, while a
            // package or project-level open needs the technical assessment done.
            if (context.isOpenBySupplier()) {
                if (row.getBoolean("istecopen") && !row.getBoolean("isbizopen")) {
                    setBizBid(context, view, row, bizList, sb, packageObjs, supList);
                }
            } else {
                if (row.getBoolean("istecassess") && !row.getBoolean("isbizopen")) {
                    setBizBid(context, view, row, bizList, sb, packageObjs, supList);
                }
            }
            break;
        case "3":
        case "4":
            if (!row.getBoolean("isbizopen")) {
                setBizBid(context, view, row, bizList, sb, packageObjs, supList);
            }
            break;
        default:
            if (!row.getBoolean("isbizopen")) {
                setBizBid(context, view, row, bizList, sb, packageObjs, supList);
            }
            break;
        }

    }

    /**
     * <h3> 商务开标
     */
    protected void setBizBid(final SrcBidOpenContext context, final IFormView view, final DynamicObject row,
            final List<Long> bizList, final StringBuilder sb, final DynamicObject[] packageObjs,
            final List<Long> supList) {
        boolean isNeedOpenBiz = false;
        // getDataEntity(true) is the project entity whose flow config is checked; isNeedOpenBiz
        // only decides whether a message is appended, not whether the package is flagged.
        DynamicObject projectObj = view.getModel().getDataEntity(true);
        //先判断项目管理流程配置的节点中有定标节点  
        if (PdsFlowConfigUtils.existsSpecificNode(projectObj, PdsBizNodeEnums.COMPARE.getValue())) {
            isNeedOpenBiz = true;
        } else if (PdsFlowConfigUtils.existsSpecificNode(projectObj, PdsBizNodeEnums.SCORERTASK.getValue())) { //或者配置的节点中有评标任务节点
            isNeedOpenBiz = true;
        }
        for (DynamicObject packageObj : packageObjs) {
            // In supplier mode a row points at its package object through srcentryid; otherwise
            // the row's own primary key is the package object's key. pkId is the same on every
            // iteration.
            Object pkId = context.isOpenBySupplier() ? row.getLong("srcentryid") : row.getPkValue();
            if (packageObj.getPkValue().equals(pkId)) {
                packageObj.set("isbizopen", "1");
                packageObj.set("bizopendate", TimeServiceHelper.now());
                packageObj.set("bizopenuser", RequestContext.get().getCurrUserId());
                // A row without a package still gets its package object flagged, but adds nothing
                // to the message, bizList or supList.
                if (row.getDynamicObject("package") != null) {
                    if (isNeedOpenBiz) {
                        if (context.isOpenBySupplier()) {
                            sb.append(String.format(ResManager.loadKDString("供应商(%s)将开商务标,", "SrcBidOpenBizHandle_9",
                                    "scm-src-common"), row.getString("supplier.name")));
                        } else {
                            // ismultipackage chooses between naming the package by packagename and
                            // naming the whole project by its bidname.
                            if ((Boolean) view.getModel().getValue("ismultipackage")) {
                                sb.append(String.format(ResManager.loadKDString("标段(%s)将开商务标,",
                                        "SrcBidOpenBizHandle_10", "scm-src-common"),
                                        row.getDynamicObject("package").getString("packagename")));
                            } else {
                                sb.append(String.format(ResManager.loadKDString("项目(%s)将开商务标,",
                                        "SrcBidOpenBizHandle_11", "scm-src-common"),
                                        view.getModel().getDataEntity().getString("bidname")));
                            }

                        }
                    }
                    bizList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
                    // supList is filled only in supplier mode; in package mode only bizList grows.
                    if (context.isOpenBySupplier()) {
                        supList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("supplier")));
                    }
                }
            }
        }
    }
}
