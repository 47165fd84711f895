package kd.scm.src.common.score;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SendMessageUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 评标门面: messages of the scoring.
 */
public class SrcScoreFacade {

    /**
     * Sends the suppliers of the project a message about the scoring. For "pushaptitude" each
     * supplier that tendered (src_bidopensupplier, billid = the bill, not abandoned) is asked to
     * reply with its qualification information; the message goes to the user of the supplier's
     * business partner and points at the bill.
     *
     * @param billObj    the node bill (its id is the project's)
     * @param entityName the entity of that bill
     * @param msgType    the kind of message ("pushaptitude")
     */
    public static void sendScoreTaskMessage(DynamicObject billObj, String entityName, String msgType) {
        // Every message type other than "pushaptitude" is ignored for now.
        if (!"pushaptitude".equals(msgType)) {
            return;
        }
        long billId = SrmCommonUtil.getPkValue(billObj);
        String title = ResManager.loadKDString("资格审查信息回复通知", "SrcScoreFacade_0", "scm-src-common");
        String content = String.format(ResManager.loadKDString("请回复项目（%1$s %2$s）的资格审查信息。", "SrcScoreFacade_1",
                "scm-src-common"), billObj.getString("billno"), billObj.getString("bidname"));
        // The supplier type decides how a supplier id maps to its business partner below.
        String supType = SupplierUtil.getSupType(billObj);

        QFilter qfilter = new QFilter("billid", "=", billId);
        qfilter.and("istender", "=", true);
        qfilter.and("isabandon", "=", false);
        // The set makes a supplier that tendered in several packages get one message, not one per
        // package.
        Set<Long> supplierIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_bidopensupplier", "supplier.id", qfilter.toArray())) {
            supplierIds.add(row.getLong("supplier.id"));
        }
        for (Long supplierId : supplierIds) {
            DynamicObject bizPartner = SupplierUtil.getBizPartner(supplierId, supType);
            // A supplier without a business partner, or without a user, is skipped silently, and
            // the rest still get the message.
            if (null == bizPartner) {
                continue;
            }
            Object userId = SupplierUtil.getUserIdByBizPartner(SrmCommonUtil.getPkValue(bizPartner));
            if (null == userId) {
                continue;
            }
            // The message points at the node bill, so the reply opens on that bill.
            SendMessageUtils.sendMessage(PdsCommonUtils.object2Long(userId), billId, entityName, title, content);
        }
    }
}
