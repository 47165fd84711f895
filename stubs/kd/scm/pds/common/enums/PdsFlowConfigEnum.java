// Replacement of the sibling module kd.scm.pds.common: numbers of sourcing flow classes (pds_flowconfig sourceclass).
package kd.scm.pds.common.enums;

public enum PdsFlowConfigEnum {

    QUICK_PUR("C011401");

    private final String value;

    PdsFlowConfigEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
