// Replacement of the sibling module kd.scm.pds.common: open statuses of a project (openstatus).
package kd.scm.pds.common.enums;

public enum BidOpenStatusEnums {

    NOOPEN("A"),
    OPEN("B"),
    DECISION("C"),
    TERMINATED("D");

    private final String value;

    BidOpenStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
