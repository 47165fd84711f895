// Replacement of the sibling module kd.scm.pds.common: a bill's attachments, kept as "bd_attachment"
// records {interid (the bill's id as a String), entitynum (the bill's entity), attachkey (the
// attachment panel), name, ...}.
package kd.scm.pds.common.attach;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AttachmentUtils {

    private AttachmentUtils() {
    }

    /**
     * Copies the attachments of the source bills to the target bill: each copy is a new record of
     * the target. attachKey limits the copy to one attachment panel; null copies them all.
     */
    public static void cloneAttachments(String srcEntity, Set<String> srcBillIds, String targetEntity,
            DynamicObject targetObj, String attachKey) {
        QFilter filter = new QFilter("entitynum", "=", srcEntity).and("interid", "in", srcBillIds);
        if (attachKey != null) {
            filter.and("attachkey", "=", attachKey);
        }
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "id", filter.toArray());
        List<DynamicObject> copies = new ArrayList<>(attachments.length);
        for (DynamicObject attachment : attachments) {
            DynamicObject copy = (DynamicObject) OrmUtils.clone(attachment, false, true);
            copy.set("interid", String.valueOf(targetObj.getPkValue()));
            copy.set("entitynum", targetEntity);
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
