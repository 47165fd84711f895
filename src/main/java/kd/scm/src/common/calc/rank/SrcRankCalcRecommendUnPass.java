/*
 * For summary type "3", and only when the source flow pushes technical or business scoring tasks
 * per purchase-list item, this marks assessment rows as recommended-not-pass. getUnPassSupplier
 * gathers "supplierId_purlistId" keys from technical assessments with isaptitude "2" and a purlist
 * set. rankAndRecommendUnPass then edits the context's assessment list in place. It sets rank 0
 * and the NOPASSAPTITUDE result on each row whose supplier and purlist pair is in that set.
 */
package kd.scm.src.common.calc.rank;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * 多轮报价计算报价客户排序(推荐不通过)
 */
public class SrcRankCalcRecommendUnPass implements ISrcRankCoreCalc {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		// 仅在汇总类型为3时处理
		if (ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, SrcRankCalcRecommendUnPass.class.getName(),
				ISrcRankCoreCalc.class.getSimpleName()) && "3".equals(context.getSumType())) {
			long sourceFlowId = context.getProjectObj().getLong("srctype.id");
			// Both flags are read from the pds_flowconfig parameters for the project's source type
			// id, defaulting to false, so a missing parameter skips the whole step.
			boolean isPushTecByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils
					.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isPushTecScoreTaskByPurlist", false, SrmCommonUtil.getPkValue(context.getProjectObj())));
			boolean isPushBizByPurlist = ExtParameterUtils.convertToBoolen(ExtParameterUtils
					.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isPushBizScoreTaskByPurlist", false, SrmCommonUtil.getPkValue(context.getProjectObj())));
			if (isPushTecByPurlist || isPushBizByPurlist) {
				// 获取所有推荐不通过的报价记录
				Set<String> unPassSuppliers = getUnPassSupplier(context);
				// An empty key set means no row can match, so the assessment list is left
				// untouched.
				if (null != unPassSuppliers && unPassSuppliers.size() > 0) {
					// 客户排名分析为0，结果为推荐不通过
					rankAndRecommendUnPass(context, unPassSuppliers);
				}
			}
		}
	}

	/**
	 * 获取所有推荐不通过、需要按品目推送的评审客户和品目集合
	 */
	public Set<String> getUnPassSupplier(SrcCalcContext context) {
		// 推荐不通过 且 需要按品目拆分评审任务
		QFilter qfilter = new QFilter("scoretask.project", "=", SrmCommonUtil.getPkValue(context.getProjectObj()));
		qfilter.and("isaptitude", "=", "2");
		// Requiring purlist > 0 keeps only scoring tasks split by purchase-list item; tasks
		// without an item never produce a key.
		qfilter.and("scoretask.purlist", ">", 0);
		String selectFields = "scoretask.supplier.id,scoretask.purlist.id";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidassess_tec", selectFields, qfilter.toArray());
		// Keys join the two ids with '_', e.g. supplier 101 and purlist 7 give "101_7"; the Set
		// drops duplicate pairs from several assessment rows.
		return rows.stream().map(e -> e.getString("scoretask.supplier.id") + '_' + e.getString("scoretask.purlist.id")).collect(Collectors.toSet());
	}
	
	/**
	 * 客户排名分析为0，结果为推荐不通过
	 */
	public void rankAndRecommendUnPass(SrcCalcContext context, Set<String> unPassSuppliers) {
		for (DynamicObject assessObj : context.getAllAssessList()) {
			// 逐个判断评审客户和品目是否符合推荐不通过情形，符合order排序为0，结果为不通过
			String supPurlistKey = PdsCommonUtils.buildString(assessObj.getLong("supplier_id"), "_", assessObj.getLong("purlist_id"));
			if (unPassSuppliers.contains(supPurlistKey)) {
				// Rows without a matching key keep their existing rank and result.
				assessObj.set("rank", 0);
				assessObj.set("result", ResultStatusEnums.NOPASSAPTITUDE.getValue());
			}
		}
	}

}
