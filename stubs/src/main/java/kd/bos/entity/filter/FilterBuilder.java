// Stand-in for the host platform: turns a FilterCondition into a QFilter over an entity's field paths.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import stubs.Values;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Rows are joined from left to right; no rows give "1 = 1". */
    public void buildFilter() {
        QFilter result = null;
        if (condition != null) {
            for (FilterCondition.FilterRow row : condition.getRows()) {
                String cp = row.getCompare() == null ? "=" : row.getCompare().trim().toLowerCase();
                QFilter filter = new QFilter(path(row.getField()), cp, value(row.getField(), cp, row.getValue()));
                if (result == null) {
                    result = filter;
                } else if ("or".equalsIgnoreCase(row.getLogic())) {
                    result.or(filter);
                } else {
                    result.and(filter);
                }
            }
        }
        qFilter = result == null ? QFilter.of("1 = 1") : result;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** An entry field is addressed through its entry: "qty" of entry "billentry" gives "billentry.qty". */
    private String path(String field) {
        String head = field.split("[.]")[0];
        if (entityType.getProperty(head) == null) {
            for (EntityType level : entityType.getAllEntities().values()) {
                if (level instanceof EntryType && level.getProperty(head) != null) {
                    return level.getName() + "." + field;
                }
            }
        }
        return field;
    }

    /** The value in the kind of the field it is compared with (a list for in / not in). */
    private Object value(String field, String cp, Object value) {
        if (value == null || cp.startsWith("is ")) {
            return null;
        }
        DynamicProperty property = property(field);
        if (cp.endsWith("in")) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value.getClass().isArray() ? Arrays.asList((Object[]) value) : Arrays.asList(value.toString().split(","));
            List<Object> converted = new ArrayList<>(items.size());
            for (Object item : items) {
                converted.add(convert(property, item instanceof String ? ((String) item).trim() : item));
            }
            return converted;
        }
        return "like".equals(cp) ? value.toString() : convert(property, value);
    }

    private static Object convert(DynamicProperty property, Object value) {
        return property == null || property instanceof EntryProp ? value : Values.convert(property, value);
    }

    private DynamicProperty property(String field) {
        DynamicObjectType type = entityType;
        DynamicProperty property = null;
        for (String part : field.split("[.]")) {
            if (type == null) {
                return null;
            }
            property = type == entityType ? entityType.findProperty(part) : type.getProperty(part);
            if (property instanceof BasedataProp) {
                type = ((BasedataProp) property).getComplexType();
            } else if (property instanceof EntryProp) {
                type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else {
                type = null;
            }
        }
        return property;
    }
}
