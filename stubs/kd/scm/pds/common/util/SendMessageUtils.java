// Replacement of the sibling module kd.scm.pds.common: messages to (supplier) users on the portal.
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A message is a pds_message record: receiver (user id), sender (the current user), billid and
 * entitynumber (the bill it is about), title, content and sendtime.
 */
public final class SendMessageUtils {

    private SendMessageUtils() {
    }

    public static void sendMessage(long userId, long billId, String entity, String title, String content) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("pds_message");
        message.set("receiver", userId);
        message.set("sender", RequestContext.get().getCurrUserId());
        message.set("billid", billId);
        message.set("entitynumber", entity);
        message.set("title", title);
        message.set("content", content);
        message.set("sendtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {message});
    }
}
