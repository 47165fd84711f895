// Replacement of the sibling module kd.scm.pds.common: numbers of the source types (sourcetype.number).
package kd.scm.pds.common.enums;

public enum SourceTypeEnums {

    INPUT_PRICE("INPUT_PRICE"),
    DIRECT_PUR("DIRECT_PUR"),
    NET_PUR("NET_PUR"),
    INTERNAL_SALE("INTERNAL_SALE"),
    CONFIRM_PRICE("CONFIRM_PRICE"),
    DELEGATE_BID("DELEGATE_BID"),
    VIE("VIE"),
    ELECTRONIC_AUCTION("ELECTRONIC_AUCTION");

    private final String value;

    SourceTypeEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
