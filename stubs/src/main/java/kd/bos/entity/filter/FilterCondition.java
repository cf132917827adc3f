// Stand-in for the host platform: a filter condition, a plain list of rows {field, compare, value, logic}.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON: {"rows":[{"field":"qty","compare":">","value":10},{"field":"customer.number","compare":"in","value":["C1","C2"],"logic":"or"}]}.
 * A field is a field key of the entity (an entry field by its own key), optionally followed by
 * properties of the referenced row. Each row after the first joins what comes before it with its
 * logic, "and" (default) or "or", from left to right.
 */
public class FilterCondition implements Serializable {
    private List<FilterRow> rows = new ArrayList<>();

    public List<FilterRow> getRows() {
        return rows;
    }

    public void setRows(List<FilterRow> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public static class FilterRow implements Serializable {
        private String field;
        private String compare = "=";
        private Object value;
        private String logic = "and";

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        /** =, !=, <>, >, >=, <, <=, in, not in, like, is null, is not null. */
        public String getCompare() {
            return compare;
        }

        public void setCompare(String compare) {
            this.compare = compare;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
