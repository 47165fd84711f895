package kd.scm.src.common.enums;

/**
 * Business status of a project node (flow rows, extension objects and component bills).
 * NOTSTART shares its code with the bill status "saved" and HANDLED with "audited", because node
 * rows keep both statuses with these constants.
 */
public enum SrcBizStatusEnum {

    /** 未开始 */
    NOTSTART("A"),
    /** 处理中 */
    PROCESSING("B"),
    /** 已处理 */
    HANDLED("C"),
    /** 已结束 */
    ENDED("D");

    private final String val;

    SrcBizStatusEnum(String val) {
        this.val = val;
    }

    /**
     * This is the code stored in status fields. Keep "A" and "C" as they are, because node rows
     * keep bill statuses with these same codes.
     */
    public String getVal() {
        return val;
    }
}
