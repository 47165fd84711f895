// Replacement of the sibling module kd.scm.pds.common: numbers of the business nodes (pds_biznode).
package kd.scm.pds.common.enums;

import kd.scm.pds.common.util.PdsCommonUtils;

public enum PdsBizNodeEnums {

    PROJECT("PROJECT"),
    NOTIFY("NOTIFY"),
    COMPARE("COMPARE"),
    SCORERTASK("SCORERTASK");

    private final String value;

    PdsBizNodeEnums(String value) {
        this.value = value;
    }

    /** The number of the node's pds_biznode record. */
    public String getValue() {
        return value;
    }

    /** The id of the pds_biznode record with this number, 0 when there is none. */
    public long getId() {
        return PdsCommonUtils.getBasedataIdByNumber("pds_biznode", value);
    }
}
