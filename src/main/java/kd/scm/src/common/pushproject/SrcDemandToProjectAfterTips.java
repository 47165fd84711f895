/*
 * After an operation on project demands, reports the sourcing projects generated from the demands
 * that succeeded. It proceeds only if a successful demand has isproject "2" and some src_project
 * links back through its source field. The operation message becomes a prefix followed by the
 * comma-joined project numbers. When the context shows messages, the view is refreshed and either
 * the single project or the project list opens in a new tab.
 */
package kd.scm.src.common.pushproject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 项目需求操作后检查是否自动生成项目，生成后给出提示消息。
 */
public class SrcDemandToProjectAfterTips implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
        List<Object> pkIds = context.getAfterDoOperationEventArgs().getOperationResult().getSuccessPkIds();
        // Ids are converted through their string form to Long, and the set removes repeats before
        // they go into the id filter.
        Set<Long> pkIdSet = pkIds.stream().map(e -> Long.valueOf(e.toString())).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", pkIdSet);
        // Unlike the application handler, every operation checks the same flag value "2".
        qfilter.and("isproject", "=", "2");
        if (!QueryServiceHelper.exists("src_demand", qfilter.toArray())) {
            return;
        }
        QFilter proFilter = new QFilter("source", "in", pkIdSet);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_project", "id,billno", proFilter.toArray());
        if (null == rows || rows.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("已自动下推项目启动，寻源项目编号：", "SrcDemandToProjectAfterTips_0", "scm-src-common"));
        for (DynamicObject row : rows) {
            sb.append(row.getString("billno")).append(",");
        }
        context.getAfterDoOperationEventArgs().getOperationResult()
                .setMessage(sb.toString().substring(0, sb.length() - 1));
        if (context.isShowMessage()) {
            context.getView().invokeOperation("refresh");
            if (rows.size() == 1) {
                OpenFormUtils.openBillPage(context.getView(), "src_project", rows.get(0).getLong("id"),
                        BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
            } else {
                OpenFormUtils.openListPage(context.getView(), "src_project", ShowType.MainNewTabPage, null, null, null);
            }
        }
	}

}
