// Replacement of the sibling module kd.scm.pds.common: keeps the cost-detail records of purchase-list rows.
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PdsCostDetailUtils {

    private PdsCostDetailUtils() {
    }

    /**
     * Brings the cost-detail records (entity: purlist = the row id, billid = the component id,
     * compkey = the component key) in line with the component rows: a row whose "costdetail" flag
     * is set (not blank, not "0") gets a record if it has none; with isSync, the records of rows
     * whose flag is not set are removed.
     */
    public static void handleCostDetail(String entity, DynamicObjectCollection rows, boolean isSync) {
        List<DynamicObject> newRecords = new ArrayList<>();
        for (DynamicObject row : rows) {
            QFilter filter = new QFilter("purlist", "=", row.getPkValue());
            String flag = row.getString("costdetail");
            boolean hasCostDetail = StringUtils.isNotBlank(flag) && !"0".equals(flag);
            if (hasCostDetail) {
                if (!QueryServiceHelper.exists(entity, filter.toArray())) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
                    record.set("purlist", row.getPkValue());
                    DynamicObject component = row.getParent();
                    if (component != null) {
                        record.set("billid", component.getPkValue());
                        record.set("compkey", component.getDataEntityType().getName());
                    }
                    newRecords.add(record);
                }
            } else if (isSync) {
                DeleteServiceHelper.delete(entity, filter.toArray());
            }
        }
        if (!newRecords.isEmpty()) {
            SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
        }
    }
}
