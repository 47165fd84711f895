/*
 * Writes the new sourcing project back to its source records after a successful push. Three
 * updates run in order on the same context. First, the selected purchase-list rows get the
 * project; rows from src_detail also move to demand status B, with demandqty copied from qty.
 * Then, when the source bill is src_demandf7two, the referenced demand scenes are marked B and
 * given the project number and id. Finally, if the first row's reqsource11 is "1", the src_detail
 * lines behind those rows also get the project, but only lines whose header isproject is "0".
 */
package kd.scm.src.common.pushproject;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 下推寻源项目创建-源单变更回写
 */
public class SrcPushPurlistWriteBack implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Nothing is written back if project creation has marked the context as failed.
        if (!context.isSucced()) {
            return;
        }
        updateEntryStatus(context);
        updateSceneStatus(context);
        updateApplyItemStatus(context);
    }

    public void updateEntryStatus(ExtPluginContext context) {
        DynamicObject[] rows = context.getRows();
        // An empty selection saves nothing.
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            if (context.getSourceBill().equals("src_detail")) {
                row.set("demandstatus", "B");
                row.set("demandqty", row.get("qty"));
            }
            // The project comes from the context, where the creation step stored it.
            row.set("project", context.getProjectObj().getPkValue());
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    public void updateSceneStatus(ExtPluginContext context) {
        if (!context.getSourceBill().equals("src_demandf7two")) {
            return;
        }
        // 获取前端选中的采购清单行
        Map<Long, DynamicObject> sceneMap = Arrays.asList(context.getRows()).stream()
                .collect(Collectors.groupingBy(e -> e.getLong("scene.id"),
                        Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        QFilter qfilter = new QFilter("id", "in", sceneMap.keySet());
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_demandscene",
                "scenestatus,projectno,project", 
                qfilter.toArray());
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject purlistObj = sceneMap.get(row.getLong("id"));
            // The scenes are loaded from the map's keys, so this check only skips a loaded scene
            // whose id has no entry.
            if (null != purlistObj) {
                row.set("scenestatus", "B");
                row.set("projectno", context.getProjectObj().getString("billno"));
                row.set("project", context.getProjectObj().getLong("id"));
            }
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    public void updateApplyItemStatus(ExtPluginContext context) {
        if (!context.getSourceBill().equals("src_demandf7two")) {
            return;
        }
        // Only the first row's reqsource11 is checked, and the result is applied to the whole
        // selection.
        if (null != context.getRows() && "1".equals(context.getRows()[0].getString("reqsource11"))) {
        	// 获取前端选中的采购清单行
            Map<Long, DynamicObject> applyMap = Arrays.asList(context.getRows()).stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("srcentryid"),
                            Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
            if (null == applyMap) {
                return;
            }
            QFilter qfilter = new QFilter("id", "in", applyMap.keySet());
            // src_detail lines whose header isproject is not "0" are not loaded and keep their
            // current project.
            qfilter.and("billid.isproject", "=", "0");
            DynamicObject[] rows = BusinessDataServiceHelper.load("src_detail",
                    "billid,demandstatus,demandqty,qty,project", 
                    qfilter.toArray());
            if (rows.length == 0) {
                return;
            }
            for (DynamicObject row : rows) {
                DynamicObject purlistObj = applyMap.get(row.getLong("id"));
                if (null != purlistObj) {
                    row.set("project", context.getProjectObj().getLong("id"));
                }
            }
            PdsCommonUtils.saveDynamicObjects(rows);
        }
    }

}
