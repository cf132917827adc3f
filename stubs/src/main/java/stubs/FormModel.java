// Stand-in for the host platform: the data model of an open form: one object of the form's (possibly rebound) type.
package stubs;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

final class FormModel implements IDataModel {
    private final FormView view;
    private MainEntityType type;
    private DynamicObject data;

    FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** Sets an entry field in the given row; raises propertyChanged when the value changes. */
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        String name = property(key).getName();
        Object before = owner.storedValues().get(name);
        owner.set(key, value);
        if (!Objects.equals(before, owner.storedValues().get(name))) {
            view.propertyChanged(property(key));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    private DynamicProperty property(String key) {
        DynamicProperty p = type.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        return p;
    }

    /** The head, or the row of the entry that holds the field. */
    private DynamicObject owner(String key, int row) {
        DynamicProperty p = property(key);
        return p.getParent() == type ? data : data.getDynamicObjectCollection(p.getParent().getName()).get(row);
    }

    /** The model built again on another type (after getEntityType): the values are kept, references by id. */
    void rebuild(MainEntityType newType) {
        DynamicObject fresh = new DynamicObject(newType);
        copy(data, fresh);
        type = newType;
        data = fresh;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        Map<String, Object> values = from.storedValues();
        for (DynamicProperty p : to.getDataEntityType().getProperties()) {
            if (!values.containsKey(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    copy(row, rows.addNew());
                }
            } else {
                to.set(p.getName(), values.get(p.getName()));
            }
        }
    }
}
