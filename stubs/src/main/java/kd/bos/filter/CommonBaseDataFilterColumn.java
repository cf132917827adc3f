// Stand-in for the host platform: a common filter column over base data: its choices and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonBaseDataFilterColumn extends FilterColumn {
    private final List<ComboItem> comboItems;
    private final List<Object> defaultValues = new ArrayList<>();

    public CommonBaseDataFilterColumn(String fieldName, List<ComboItem> comboItems) {
        super(fieldName);
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
