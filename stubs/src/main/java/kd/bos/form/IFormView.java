// Stand-in for the host platform: the view of an open form or list, as its plug-ins reach it through getView().
package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.Control;

public interface IFormView {
    /** The control with this key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void showForm(FormShowParameter parameter);
}
