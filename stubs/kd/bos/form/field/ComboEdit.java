// Stand-in for the host platform (kd.bos): a drop-down field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<String> items = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public List<String> getComboItems() {
        return items;
    }

    public void setComboItems(List<String> items) {
        this.items = new ArrayList<>(items);
    }
}
