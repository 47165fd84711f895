// Replacement of the sibling module kd.scm.pds.common: quote turns, numeric strings (turns).
package kd.scm.pds.common.enums;

public enum QuoteTurnsEnums {

    NEGOTIATE00("0"),
    NEGOTIATE01("1"),
    REPLENISH01("101");

    private final String value;

    QuoteTurnsEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
