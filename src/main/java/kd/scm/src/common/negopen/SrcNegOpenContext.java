package kd.scm.src.common.negopen;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a negotiation opening hands on: the negotiation bill being opened, the suppliers whose
 * negotiation details are recorded, and whether the negotiation is held offline.
 */
public class SrcNegOpenContext {

    private DynamicObject negBillObj;
    /**
     * This stays null until set, and is not copied on set.
     */
    private Set<Long> supplierIds;
    /**
     * This defaults to false, meaning online, until a handler sets it.
     */
    private boolean offline;

    public DynamicObject getNegBillObj() {
        return negBillObj;
    }

    public void setNegBillObj(DynamicObject negBillObj) {
        this.negBillObj = negBillObj;
    }

    public Set<Long> getSupplierIds() {
        return supplierIds;
    }

    public void setSupplierIds(Set<Long> supplierIds) {
        this.supplierIds = supplierIds;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
