// Stand-in for the host platform: a tab container.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import stubs.FormView;

public class Tab extends Control {
    public Tab(String key, FormView view) {
        super(key, view);
    }

    public void activeTab(String tabKey) {
        view.set(key, FormView.ACTIVE_TAB, tabKey);
    }
}
