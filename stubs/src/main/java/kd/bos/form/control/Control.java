// Stand-in for the host platform: a control of a form; what it is told is kept by its view (stubs.FormView).
package kd.bos.form.control;

import stubs.FormView;

public class Control {
    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
