package kd.scm.src.common.enums;

/**
 * States of a sourcing project bill.
 */
public enum SrcProjectEnum {

    /** 暂存: the bill status a new staging project is saved with (the "saved" status). */
    STAGING("A");

    private final String code;

    SrcProjectEnum(String code) {
        this.code = code;
    }

    /**
     * This is the code written to the bill status field of a new staging project.
     */
    public String getCode() {
        return code;
    }
}
