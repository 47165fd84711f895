// Replacement of the sibling module kd.scm.pds.common: results of an assessment row (result).
package kd.scm.pds.common.enums;

public enum ResultStatusEnums {

    NOPASSAPTITUDE("4");

    private final String value;

    ResultStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
