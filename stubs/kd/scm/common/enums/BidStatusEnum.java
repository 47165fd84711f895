// Replacement of the sibling module kd.scm.common: statuses of a competitive bid (bidstatus).
package kd.scm.common.enums;

public enum BidStatusEnum {

    /** Same code as SrcVieStatusEnums.BIDDING. */
    BIDDING("B");

    private final String val;

    BidStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
