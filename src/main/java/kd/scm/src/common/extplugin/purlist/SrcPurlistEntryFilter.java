/*
 * Builds the query filter for purchase-list rows offered in a selection list, limited to the
 * projects in the context's handle ids. It runs only when the context matches this handler's
 * source type and source flow. Supplier users and other users get different status sets, and
 * isHandleOk switches between them.
 */
package kd.scm.src.common.extplugin.purlist;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 采购清单行F7过滤
 */
public class SrcPurlistEntryFilter implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if (ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, SrcPurlistEntryFilter.class.getName(),
				SrcPurlistEntryFilter.class.getSimpleName())) {
			getPurlistQFiler(context);
		}
	}

	public void getPurlistQFiler(ExtPluginContext context) {

		QFilter filter = new QFilter("project", "in", context.getHandleIds());
		// 寻源行过滤
		String userType = RequestContext.get().getUserType();
		// A user type containing "3" takes the supplier branch.
		if (null != userType && userType.contains("3")) {
			// 供应商默认显示已确定供应商和招标中的
			String[] status = { "C", "B" };
			String supType = SupplierUtil.getSupType(null);
			String supFilterPro = SupplierUtil.getSupProBySupType(supType);
			if ("tnd_apply".equals(context.getPentitykey())) {
				// 已发布
				status = new String[] { "A" };
				// For tnd_apply, the supplier property chosen by the current supplier type must
				// equal 0L.
				filter.and(supFilterPro, "=", 0L);
			} else {
				// 寻源：通过报名的包含在登记库的供应商过滤
				filter.and(SupplierUtil.getRegistSupFilterByCurrUserId());
			}
			
			// When isHandleOk is true, suppliers get no status restriction at all.
			if (!context.isHandleOk()) {
				filter.and("entrystatus", "in", status);
			}
		} else {
			if (context.isHandleOk()) {
				// Non-supplier users see statuses C through J (without G) when isHandleOk is true,
				// and only C otherwise.
				List<String> status = Arrays.asList("C", "D", "E", "F", "H", "I", "J");
				filter.and("entrystatus", "in", status);
			} else {
				filter.and("entrystatus", "=", "C");
			}
		}

		context.setQfilters(filter);
	}

}
