// Stand-in for the host platform: the data of an open form, as its plug-ins reach it through getModel().
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    /** A head field's value (a reference field gives its object). */
    Object getValue(String key);

    /** An entry field's value in the given row. */
    Object getValue(String key, int row);

    /** Sets a head field; raises propertyChanged when the value changes. */
    void setValue(String key, Object value);

    void deleteEntryData(String entryKey);

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();
}
