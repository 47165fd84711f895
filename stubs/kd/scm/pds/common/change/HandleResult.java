// Replacement of the sibling module kd.scm.pds.common: what a bid-change handler reports; it starts
// unsuccessful.
package kd.scm.pds.common.change;

public class HandleResult {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
