// Stand-in for the host platform (kd.bos): the grid of an entry, with the rows the user selected.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<Control> items = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    /** The grid's columns (field controls), in order; the form adds to it. */
    public List<Control> getItems() {
        return items;
    }
}
