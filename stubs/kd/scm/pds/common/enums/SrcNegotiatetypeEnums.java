// Replacement of the sibling module kd.scm.pds.common: negotiation types (negotiatetype).
package kd.scm.pds.common.enums;

public enum SrcNegotiatetypeEnums {

    ONLINE("1"),
    OFFLINE_PURLIST("2"),
    OFFLINE_PACKAGE("3"),
    ONLINE_VIE("4");

    private final String value;

    SrcNegotiatetypeEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
