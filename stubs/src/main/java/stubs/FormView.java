// Stand-in for the host platform: an open form's view; keeps what its plug-ins set, and lets a test act as the user.
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    /** What the view keeps per control key. */
    public static final String VISIBLE = "visible", ENABLE = "enable", CAPTION = "caption", TEXT = "text",
            ACTIVE_TAB = "activetab", PERCENT = "percent", RUNNING = "running", METADATA = "metadata",
            SELECTED = "selected", COLUMNS = "columns";
    /** Kinds of listeners a control keeps. */
    public static final String CLICK = "click", PROGRESS = "progress", HYPERLINK = "hyperlink", F7 = "f7";

    protected final FormShowParameter parameter;
    protected final JSONObject source;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, JSONObject> controlSources = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> props = new HashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private FormModel model;
    private boolean cancelled;
    private String cancelMessage;

    FormView(FormShowParameter parameter, String pluginsKey) {
        this.parameter = parameter;
        String formId = parameter.getFormId();
        this.source = Meta.type(formId).getSource();
        if (parameter.getAppId() == null) {
            parameter.setAppId(formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId);
        }
        JSONArray controlList = source.getJSONArray("controls");
        for (int i = 0; controlList != null && i < controlList.size(); i++) {
            controlSources.put(controlList.getJSONObject(i).getString("key"), controlList.getJSONObject(i));
        }
        JSONArray names = source.getJSONArray(pluginsKey);
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Registry.create(names.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    // ---------------------------------------------------------------- the host's side

    /** One request of the user: the model is built again first (getEntityType); a business error is shown, not thrown. */
    <T> T act(Supplier<T> work, T failed) {
        try {
            if (model != null) {
                MainEntityType type = entityType();
                if (type != model.getDataEntityType()) {
                    model.rebuild(type);
                }
            }
            return work.get();
        } catch (KDBizException e) {
            errors.add(e.getMessage());
            return failed;
        }
    }

    boolean preOpen() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(e);
        }
        if (e.isCancel()) {
            cancelled = true;
            cancelMessage = e.getCancelMessage();
            if (e.getCancelFormShowParameter() != null) {
                shownForms.add(e.getCancelFormShowParameter());
            }
        }
        return !cancelled;
    }

    void open() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        model = new FormModel(this, entityType());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(new EventObject(model));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    private MainEntityType entityType() {
        MainEntityType type = Meta.type(parameter.getFormId());
        for (AbstractFormPlugin plugin : plugins) {
            GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(type);
            plugin.getEntityType(e);
            if (e.getNewEntityType() != null) {
                type = e.getNewEntityType();
            }
        }
        return type;
    }

    void propertyChanged(IDataEntityProperty property) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(new PropertyChangedArgs(property));
        }
    }

    private void operate(String opKey) {
        DynamicObject[] rows = model == null ? new DynamicObject[0] : new DynamicObject[] {model.getDataEntity(true)};
        OperationResult result = Operations.execute(parameter.getFormId(), opKey, rows);
        if (!result.isSuccess()) {
            errors.add(result.getMessage());
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(opKey, result));
        }
    }

    /** Called by the controls: keeps a value of a control. */
    public void set(String key, String prop, Object value) {
        props.computeIfAbsent(key, k -> new HashMap<>()).put(prop, value);
    }

    /** Called by the controls and the plug-in base: a listener of a control. */
    public void addListener(String key, String kind, Object listener) {
        listeners.computeIfAbsent(key + "#" + kind, k -> new ArrayList<>()).add(listener);
    }

    private List<Object> listeners(String key, String kind) {
        return new ArrayList<>(listeners.getOrDefault(key + "#" + kind, Collections.emptyList()));
    }

    // ---------------------------------------------------------------- IFormView (what plug-ins call)

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && controlSources.containsKey(key)) {
            control = newControl(controlSources.get(key).getString("type"), key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String type, String key) {
        switch (type) {
            case "tab":
                return new Tab(key, this);
            case "progressbar":
                return new ProgressBar(key, this);
            case "label":
                return new Label(key, this);
            case "entrygrid":
                return new EntryGrid(key, this);
            case "basedata":
                return new BasedataEdit(key, this);
            case "billlist":
                return new BillList(key, this);
            default:
                return new Control(key, this);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /**
     * The stub only records the visibility under the control's key for isVisible to read and
     * changes nothing on screen, whereas the platform's setVisible shows or hides those controls
     * for the user.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            set(key, VISIBLE, visible);
        }
    }

    /**
     * As with setVisible, the stub only records the flag for isEnabled, whereas the platform's
     * setEnable makes the controls editable or locked for the user.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            set(key, ENABLE, enable);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> all = (Map<String, Object>) get(key, METADATA);
        all = all == null ? new HashMap<>() : all;
        all.putAll(metadata);
        set(key, METADATA, all);
    }

    /** The runner's grids show the model itself, so there is nothing to send. */
    @Override
    public void updateView(String key) {
    }

    /**
     * The stub only records the parameter for getShownForms and opens nothing, whereas the
     * platform's showForm opens the requested form for the user.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    // ---------------------------------------------------------------- what a test does as the user

    /** Sets a head field (raises propertyChanged when it changes). */
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** Sets a field of an entry row (raises propertyChanged when it changes). */
    public void setValue(String key, Object value, int row) {
        act(() -> {
            model.setValue(key, value, row);
            return null;
        }, null);
    }

    /** Selects rows of an entry grid. */
    public void selectRows(String entryKey, int... rows) {
        set(entryKey, SELECTED, rows.clone());
    }

    /** Clicks a button: raises click, then runs the operation the button is bound to in the metadata. */
    public void click(String key) {
        act(() -> {
            Control control = getControl(key);
            if (control == null) {
                throw new IllegalArgumentException("No control " + key + " on " + parameter.getFormId());
            }
            for (Object listener : listeners(key, CLICK)) {
                ((AbstractFormPlugin) listener).click(new EventObject(control));
            }
            String opKey = controlSources.get(key).getString("operation");
            if (opKey != null) {
                operate(opKey);
            }
            return null;
        }, null);
    }

    /** Raises onProgress once for each started progress bar; true while one is still started. */
    public boolean tick() {
        return act(() -> {
            boolean running = false;
            for (Map.Entry<String, Control> control : new ArrayList<>(controls.entrySet())) {
                String key = control.getKey();
                if (!isRunning(key)) {
                    continue;
                }
                for (Object listener : listeners(key, PROGRESS)) {
                    ProgressEvent e = new ProgressEvent(control.getValue());
                    ((ProgresssListener) listener).onProgress(e);
                    if (e.getProgress() != null) {
                        set(key, PERCENT, e.getProgress());
                    }
                }
                running |= isRunning(key);
            }
            return running;
        }, false);
    }

    /** Ticks every 100 ms until no progress bar is started; false when the time ran out first. */
    public boolean tickUntilStopped(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (tick()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Opens a reference field's selection list: raises beforeF7Select; gives the filters the plug-ins added. */
    public List<QFilter> beforeF7Select(String key) {
        return act(() -> {
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(key), model.getDataEntityType().findProperty(key));
            for (Object listener : listeners(key, F7)) {
                ((BeforeF7SelectListener) listener).beforeF7Select(e);
            }
            return e.getCustomQFilters();
        }, null);
    }

    /** Clicks a hyperlink cell of an entry grid. */
    public void hyperLinkClick(String entryKey, String fieldName, int row) {
        act(() -> {
            HyperLinkClickEvent e = new HyperLinkClickEvent(getControl(entryKey), fieldName, row);
            for (Object listener : listeners(entryKey, HYPERLINK)) {
                ((HyperLinkClickListener) listener).hyperLinkClick(e);
            }
            return null;
        }, null);
    }

    // ---------------------------------------------------------------- what a test reads

    /** What the view keeps for a control (see the constants), or null. */
    public Object get(String key, String prop) {
        Map<String, Object> values = props.get(key);
        return values == null ? null : values.get(prop);
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(get(key, VISIBLE));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(get(key, ENABLE));
    }

    public String getCaption(String key) {
        return (String) get(key, CAPTION);
    }

    public String getText(String key) {
        return (String) get(key, TEXT);
    }

    public String getActiveTab(String tabKey) {
        return (String) get(tabKey, ACTIVE_TAB);
    }

    public Integer getPercent(String progressBarKey) {
        return (Integer) get(progressBarKey, PERCENT);
    }

    public boolean isRunning(String progressBarKey) {
        return Boolean.TRUE.equals(get(progressBarKey, RUNNING));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getControlMetadata(String key) {
        return (Map<String, Object>) get(key, METADATA);
    }

    /** Forms shown by the plug-ins, and the form shown instead of a refused one. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Business errors shown to the user, in order. */
    public List<String> getErrors() {
        return errors;
    }

    /** True when preOpenForm refused the form (then no other event was raised). */
    public boolean isCancelled() {
        return cancelled;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
