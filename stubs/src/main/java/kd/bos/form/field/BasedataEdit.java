// Stand-in for the host platform: the edit of a reference (base data) field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import stubs.FormView;

public class BasedataEdit extends Control {
    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.addListener(key, FormView.F7, listener);
    }

    public void setCaption(LocaleString caption) {
        view.set(key, FormView.CAPTION, caption == null ? null : caption.getLocaleValue());
    }
}
