/*
 * Builds the ordered list of component keys a project may copy, then copies each of those
 * components and finally the project head. The no-argument getValidCompKeyList reads the enabled
 * extension plugins of one group and takes the part after the first "|" of each plugin number. Its
 * project overload trims that list by the project's management type and tender type.
 * copyProjetCompAndHead expects the context to already hold the source and target objects. It
 * records the source-to-target id pair, runs one copy plugin for each listed component found in
 * the source template entries, and runs the head copy plugin only if at least one component
 * reports success.
 */
package kd.scm.src.common.copycompdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.comm.SrcCopyProjectHeadData;

public class SrcCopyCompDataUtils {

    /**
     * 获取公共组件Key 列表
     */
    public static List<String> getValidCompKeyList() {
        // Only enabled plugins of group "SYS41" are read, sorted by "order", so the returned keys
        // keep that order.
        QFilter qfilter = new QFilter("group.number", "=", "SYS41");
        qfilter.and("enable", "=", true);
        DynamicObjectCollection rows =
                QueryServiceHelper.query("pds_extplugin", "number", qfilter.toArray(), "order");
        List<String> compKeyList = new ArrayList<>(rows.size());
        Set<String> compKeySet = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            // A number such as "ISrcCopyCompData|src_bidbill" yields "src_bidbill". Numbers
            // without a "|" are skipped, and the set drops repeated keys so that each key keeps
            // its first position.
            String compKeys[] = row.getString("number").split("\\|");
            if (compKeys.length > 1 && compKeySet.add(compKeys[1])) {
                compKeyList.add(compKeys[1]);
            }
        }
        return compKeyList;
    }

    /**
     * 按项目获取公共组件列表
     */
    public static List<String> getValidCompKeyList(DynamicObject projectObj) {
    	// The list comes back as a fresh ArrayList, so removing keys from it here is allowed;
    	// removing a key that is absent changes nothing.
    	List<String> compKeyList = getValidCompKeyList();
		// 管理方式不为3时移除供应商库组件
		if (!"3".equals(projectObj.getString("managetype"))) {
			compKeyList.remove("src_itemsupplier");
		}
		// 供应商选择与供应商邀请组件只保留其一
		if("2".equals(projectObj.getString("tendertype"))){
			if(compKeyList.contains("src_supplier_select")){
				compKeyList.remove("src_supplier_invite");
			}
		}else{
			if(compKeyList.contains("src_supplier_invite")){
				compKeyList.remove("src_supplier_select");
			}
		}
		return compKeyList;
	}

    /**
     *  @param context
     * copy 项目表头固定字段 公共组件
     */
    public static void copyProjetCompAndHead(ExtPluginContext context){
        // 采购清单公共组件 取公共组件清单
        Set<String> purlistCompKeys = TemplateUtil.getPurListCompKeySet();
        // Stores the purchase-list component keys on the context for the component plugins.
        context.setCompKeys(purlistCompKeys);
        // 获取公共组件列表
        List<String> compKeyList = getValidCompKeyList(context.getSourceObj());
        // 按组件标识取模板分录的第一行
        DynamicObjectCollection compRows = context.getSourceObj().getDynamicObjectCollection("tplentry");
        // Groups template entries by their non-blank tmp_bizobject and keeps the first row of each
        // group, so a component counts as present only if the source template has a row for it.
        Map<String,DynamicObject> compKeyMap  = (Map) compRows.stream().filter(e -> !StringUtils.isBlank(e.getString("tmp_bizobject"))).collect(Collectors.groupingBy(e -> e.getString("tmp_bizobject"),
                Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        String currentCompKey = "";
        boolean isSucced = false;
        // src_projectpackage 单独处理
        boolean isCopyPackage = false;
        // Puts the source project's pk against the target's pk in the shared id map before any
        // component plugin runs.
        context.getSourceId_targetIdMap().put(SrmCommonUtil.getPkValue(context.getSourceObj()), SrmCommonUtil.getPkValue(context.getTargetObj()));
        for(String compKey : compKeyList){
            DynamicObject compRow = compKeyMap.get(compKey);
            if (null == compRow) {
                continue;
            }
            // 第一个匹配到的组件固定复制 src_projectpackage
            if(!isCopyPackage){
                currentCompKey = "src_projectpackage";
                isCopyPackage = true;
            }else {
                currentCompKey = compRow.getString("tmp_bizobject");
            }
            //组件key不存在则跳过
            if (StringUtils.isEmpty(currentCompKey)) {
                continue;
            }
            context.setCurrentCompKey(currentCompKey);
            // Clears the previous component's source object so the next plugin does not see it.
            context.setSourceCompObj(null);
            String pluginNumber = ISrcCopyCompData.class.getSimpleName() + '|' + currentCompKey;
            // The plugin runs only when it matches the project's source type and source flow.
            if (ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, null, pluginNumber)) {
                ExtPluginFactory.executeExtplugin(pluginNumber, context, true);
            }
            if(context.isSucced()) {
                isSucced = true;
            }
        }
        // If no component succeeded, the head is not copied and nothing is saved by this path.
        if(isSucced){
        // 有组件复制成功时才复制单据头
        ExtPluginFactory.executeExtplugin(SrcCopyProjectHeadData.class.getSimpleName(), context, true);
        }
    }
}
