// Stand-in for the host platform (kd.bos): named options handed to an operation. The stand-in's
// operations take no options, so it keeps none.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
