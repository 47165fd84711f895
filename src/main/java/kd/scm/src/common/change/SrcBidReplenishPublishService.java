/*
 * Rebuilds quote and tender bills for a changed project that already has a tnd_tenderbill or
 * tnd_quotebill, then creates payment entries and logs success. It takes the project's
 * auto-publish objects, or the src_bidpublish record when there are none. Those objects are split
 * into quote-only, tender-only and create-both groups, and each group is passed to SrcQuoteUtil or
 * SrcTenderUtil with the change bill.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * 补正标
 * 变更主项目下已有询价单或竞价单时，重新创建询价单、竞价单。
 *
 */
public class SrcBidReplenishPublishService implements IDataHandleService {

	private static final long serialVersionUID = 1L;

	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		DynamicObject bidChangeObj = handleEvent.getObj();
		DynamicObject[] bidChangeObjs = new DynamicObject[] { bidChangeObj };
		long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
		QFilter qfilter = new QFilter("project", "=", projectId);
		// With neither bill type on the project, the result is returned without success, message
		// or log entry.
		if (!QueryServiceHelper.exists("tnd_tenderbill", qfilter.toArray())
				&& !QueryServiceHelper.exists("tnd_quotebill", qfilter.toArray())) { // 同时无询价单和竞价单
			return result;
		}
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
		DynamicObject[] projectObjs = new DynamicObject[] { projectObj };

		DynamicObject[] autoPublishObjs = SrcBidCompTplUtil.getAutoPublishObjs(projectObjs);// 自动发布的对象
		if (autoPublishObjs.length == 0) {
			// The publish record is loaded using the project id as its primary key.
			DynamicObject bidPublishObj = BusinessDataServiceHelper.loadSingle(projectId, "src_bidpublish");
			autoPublishObjs = new DynamicObject[] { bidPublishObj };
		}

		// Each group is created even when it may be empty; only the create-both group below is
		// guarded by a length check.
		DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(autoPublishObjs);// 仅创建竞价单
		SrcQuoteUtil.createQuoteBill(onlyCreateQuoObjs, bidChangeObjs);

		DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(autoPublishObjs);// 仅创建询价单
		SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, true, bidChangeObjs);

		DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(autoPublishObjs);// 全部创建
		if (allCreateObjs.length > 0) {
			SrcQuoteUtil.createQuoteBill(allCreateObjs, bidChangeObjs);

			// The create-both group passes false to createTenderBill where the tender-only group
			// passed true.
			SrcTenderUtil.createTenderBill(allCreateObjs, false, bidChangeObjs);
		}
		// Payment entries are created after all bills, and whichever groups were non-empty.
		FeeManageUtils.createPaymentEntry(projectId);
		String message = ResManager.loadKDString("变更成功","SrcBidReplenishPublishService_0",
				"scm-src-common");
		result.setSuccess(true);
		result.setMessage(message);
		this.handleLog(handleEvent, message);
		return result;
	}

	public void handleLog(HandleEvent handleEvent, String message) {
		DynamicObject bidChange = handleEvent.getObj();
		SrcBidChangeUtil.log(bidChange, message);
	}
}
