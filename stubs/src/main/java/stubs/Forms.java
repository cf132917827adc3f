// Stand-in for the host platform: opens forms and lists the way the host does, raising their plug-ins' events.
package stubs;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public final class Forms {
    private Forms() {
    }

    /** Opens a form the full way: preOpenForm first; a refused form stays cancelled (isCancelled, getShownForms). */
    public static FormView open(String formId) {
        return open(parameter(formId, null));
    }

    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter, "plugins");
        if (view.act(view::preOpen, false)) {
            openView(view);
        }
        return view;
    }

    /** Opens a form behind its preOpenForm checks: registerListener, getEntityType, afterCreateNewData, afterBindData. */
    public static FormView openBehindCheck(String formId) {
        return openBehindCheck(parameter(formId, null));
    }

    public static FormView openBehindCheck(FormShowParameter parameter) {
        return openView(new FormView(parameter, "plugins"));
    }

    /** Opens the list of an entity (its "listPlugins"), with the custom parameters it is shown with. */
    public static ListView openList(String entity, Map<String, Object> customParams) {
        ListView view = new ListView(parameter(entity, customParams));
        if (view.act(view::preOpen, false)) {
            openView(view);
        }
        return view;
    }

    private static <V extends FormView> V openView(V view) {
        view.act(() -> {
            view.open();
            return null;
        }, null);
        return view;
    }

    private static FormShowParameter parameter(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return parameter;
    }
}
