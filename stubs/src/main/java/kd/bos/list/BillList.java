// Stand-in for the host platform: the grid of a list form.
package kd.bos.list;

import java.util.List;

import kd.bos.form.control.Control;
import stubs.FormView;

public class BillList extends Control {
    public BillList(String key, FormView view) {
        super(key, view);
    }

    @SuppressWarnings("unchecked")
    public List<IListColumn> getShowListColumns() {
        return (List<IListColumn>) view.get(key, FormView.COLUMNS);
    }
}
