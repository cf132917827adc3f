// Stand-in for the host platform: the grid that shows an entry of the form's model.
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;
import stubs.FormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    /** The rows the user has selected (stubs.FormView.selectRows). */
    public int[] getSelectRows() {
        int[] rows = (int[]) view.get(key, FormView.SELECTED);
        return rows == null ? new int[0] : rows.clone();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        view.addListener(key, FormView.HYPERLINK, listener);
    }
}
