// Replacement of the sibling module kd.scm.pds.common: statuses of purchase-list rows (entrystatus).
package kd.scm.pds.common.enums;

public enum ProjectStatusEnums {

    TOQUOTE("B"),
    OPENED("C"),
    INVALID("G"),
    DISCARDED("H"),
    TERMINATED("I");

    private final String value;

    ProjectStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
