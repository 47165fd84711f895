// Stand-in for the host platform (kd.bos): a field that picks a basedata record.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {

    public BasedataEdit(String key) {
        super(key);
    }
}
