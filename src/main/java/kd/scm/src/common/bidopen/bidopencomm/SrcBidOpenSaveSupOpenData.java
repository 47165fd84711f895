/*
 * Saves the supplier-open component's data and copies its ranks onto the project's stored supplier
 * open rows. saveSupOpenData finds the component view through the page id cached under
 * src_supplier_open and saves its entity. It then loads the project's src_bidopensupplier rows and
 * matches each row's id against the component entries' srcentryid. Matched rows receive the
 * entry's rank through SrcBidOpenUtils.updateRank and are saved together.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.util.SrcAppCache;

public class SrcBidOpenSaveSupOpenData implements IExtendPlugin {

    private static final long serialVersionUID = 1L;

    /**
     * <h3> 保存供应商开标数据
     * @param view
     */
    public void saveSupOpenData(IFormView view) {

        // 当前组件pageid
        String compPageId = SrcAppCache.get("src_supplier_open", String.class, view);

        IFormView compView = view.getView(compPageId);

        // Without the component view nothing is saved at all, not even the component entity.
        if (Objects.isNull(compView)) {
            return;
        }

        PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity());

        DynamicObject[] rows = getTenderSupplierRows(view);
        // Once the component entity is saved, an empty row set or an empty entry map ends the
        // method with no rank copied.
        if (rows.length == 0) {
            return;
        }
        final Map<Long, DynamicObject> entryMap = getCompEntryMap(compView);
        if (CollectionUtils.isEmpty(entryMap)) {
            return;
        }
        // isnoderank is read once from the component entity and passed to every updateRank call.
        boolean isNodeRank = compView.getModel().getDataEntity().getBoolean("isnoderank"); // 是否以节点为单位进行排名

        List<DynamicObject> objList = new ArrayList<DynamicObject>(entryMap.size());
        for (DynamicObject row : rows) {
            DynamicObject entryRow = entryMap.get(row.getLong("id"));
            if (null != entryRow) {
                SrcBidOpenUtils.updateRank(row, entryRow.getInt("rank"), view.getEntityId(), isNodeRank);
                objList.add(row);
            }
        }
        PdsCommonUtils.saveDynamicObjects(objList);

    }

    /**
     * Groups entries by srcentryid and keeps the first entry of each group, so a duplicated
     * srcentryid resolves to the earliest row.
     */
    private Map<Long, DynamicObject> getCompEntryMap(final IFormView compView) {
        final DynamicObjectCollection rows = compView.getModel().getEntryEntity("entryentity");
        return rows.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("srcentryid"), Collectors.collectingAndThen(
                        Collectors.toList(), value -> value.get(0))));
    }

    private DynamicObject[] getTenderSupplierRows(IFormView view) {
        final QFilter projectFilter = getProjectFilter(view);
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", false);
        return BusinessDataServiceHelper.load("src_bidopensupplier", selectFields,
                projectFilter.toArray());
    }

    /**
     * Stored supplier rows belong to the project through billid, compared with the project's
     * primary key.
     */
    private QFilter getProjectFilter(IFormView view) {
        return new QFilter("billid", "=",
                SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
    }
}
