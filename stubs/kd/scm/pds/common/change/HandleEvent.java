// Replacement of the sibling module kd.scm.pds.common: the event a bid-change handler gets.
package kd.scm.pds.common.change;

import kd.bos.dataentity.entity.DynamicObject;

public class HandleEvent {

    private final DynamicObject obj;

    /** @param obj the change bill being handled */
    public HandleEvent(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }
}
