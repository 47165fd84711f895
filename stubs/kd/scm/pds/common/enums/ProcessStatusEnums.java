// Replacement of the sibling module kd.scm.pds.common: business statuses (bizstatus).
package kd.scm.pds.common.enums;

/** The letters of the node statuses: not started "A", processing "B", handled "C". */
public enum ProcessStatusEnums {

    NOTSTARTED("A"),
    PROCESSING("B"),
    PROCESSED("C"),
    TERMINATED("D");

    private final String value;

    ProcessStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
