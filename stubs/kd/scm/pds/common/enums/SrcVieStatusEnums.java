// Replacement of the sibling module kd.scm.pds.common: statuses of a competitive bid (bidstatus).
package kd.scm.pds.common.enums;

public enum SrcVieStatusEnums {

    BEENEXAMINED("A"),
    /** Same code as BidStatusEnum.BIDDING. */
    BIDDING("B"),
    PAUSED("C"),
    FINISHED("D");

    private final String value;

    SrcVieStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
