// Stand-in for the host platform: an open list: filter panel, setFilter, the rows it queries and its columns.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds its columns and filter columns from the form source; a basedata filter offers every id of
 * the referenced entity as an item. Each query lets the list plug-ins adjust the filters through
 * one SetFilterEvent, then loads the matching bills. It flattens them into rows holding the id
 * plus one text value per column key.
 */
public class ListView extends FormView {
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<ListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;

    ListView(FormShowParameter parameter) {
        super(parameter, "listPlugins");
        JSONArray keys = source.getJSONArray("listColumns");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            columns.add(new ListColumn(keys.getString(i)));
        }
        JSONArray controls = source.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            if ("billlist".equals(controls.getJSONObject(i).getString("type"))) {
                set(controls.getJSONObject(i).getString("key"), COLUMNS, new ArrayList<IListColumn>(columns));
            }
        }
        JSONArray filters = source.getJSONArray("filterColumns");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject f = filters.getJSONObject(i);
            if (!"basedata".equals(f.getString("type"))) {
                filterColumns.add(new FilterColumn(f.getString("field")));
                continue;
            }
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(f.getString("entity"), "id", new QFilter[0], "id")) {
                items.add(new ComboItem(row.getString("id")));
            }
            filterColumns.add(new CommonBaseDataFilterColumn(f.getString("field"), items));
        }
    }

    /** registerListener, filterContainerInit, then the first setFilter and query. */
    @Override
    void open() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).filterContainerInit(args);
        }
        query(new QFilter[0]);
    }

    /** The user filters the list: raises setFilter with these filters, then queries the rows with all filters. */
    public DynamicObjectCollection setFilter(QFilter... userFilters) {
        return act(() -> query(userFilters), null);
    }

    private DynamicObjectCollection query(QFilter[] userFilters) {
        SetFilterEvent e = new SetFilterEvent(new ArrayList<>(Arrays.asList(userFilters)));
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        MainEntityType type = Meta.type(parameter.getFormId());
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        rowType.addProperty(new DynamicProperty("id", "long", null));
        String entry = null;
        for (ListColumn column : columns) {
            String key = column.getListFieldKey();
            rowType.addProperty(new DynamicProperty(key, "text", null));
            DynamicProperty field = type.findProperty(key.split("\\.")[0]);
            if (field != null && field.getParent() != type) {
                entry = field.getParent().getName();
            }
        }
        // References whose entity is named by another field cannot be joined in SQL: values are read from the objects.
        rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject bill : BusinessDataServiceHelper.load(type.getName(), "id", all.toArray(new QFilter[0]))) {
            List<DynamicObject> lines = entry == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entry);
            // A bill with no lines in the entry still yields one row, whose entry columns are
            // null.
            for (DynamicObject line : lines.isEmpty() ? Collections.singletonList((DynamicObject) null) : lines) {
                DynamicObject row = rows.addNew();
                row.set("id", bill.getPkValue());
                for (ListColumn column : columns) {
                    String key = column.getListFieldKey();
                    DynamicObject owner = bill.containsProperty(key.split("\\.")[0]) ? bill : line;
                    row.set(key, owner == null ? null : owner.get(key));
                }
            }
        }
        return rows;
    }

    /** The list column showing this field (caption, visibility). */
    public ListColumn getColumn(String fieldKey) {
        for (ListColumn column : columns) {
            if (column.getListFieldKey().equals(fieldKey)) {
                return column;
            }
        }
        return null;
    }

    /** The rows of the last query: id and one value per list column, read back under the column key. */
    public DynamicObjectCollection getRows() {
        return rows;
    }
}
