// Stand-in for the host platform (kd.bos): what a form is opened with.
package kd.bos.form;

public class FormShowParameter {

    private String formId;
    private Object pkId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
