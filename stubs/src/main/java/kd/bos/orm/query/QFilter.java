// Stand-in for the host platform: a query condition over an entity's field paths (a tree of and/or nodes).
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    private QFilter(String expression) {
        this.expression = expression;
    }

    /** A raw condition over field names, such as "createbillid != billid" or "1 = 1". */
    public static QFilter of(String expression) {
        return new QFilter(expression);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    /** Each nested filter with its joining word, "AND" or "OR", in the order they were added. */
    public List<Object[]> getNests() {
        return nests;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (expression != null) {
            json.put("expr", expression);
        } else {
            json.put("prop", property);
            json.put("cp", cp);
            json.put("value", valueToJson(value));
        }
        JSONArray nested = new JSONArray();
        for (Object[] n : nests) {
            JSONObject item = new JSONObject();
            item.put("op", n[0]);
            item.put("filter", ((QFilter) n[1]).toJson());
            nested.add(item);
        }
        json.put("nests", nested);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = json.containsKey("expr") ? new QFilter(json.getString("expr"))
                : new QFilter(json.getString("prop"), json.getString("cp"), valueFromJson(json.get("value")));
        JSONArray nested = json.getJSONArray("nests");
        for (int i = 0; i < nested.size(); i++) {
            JSONObject item = nested.getJSONObject(i);
            filter.nests.add(new Object[] {item.getString("op"), fromJson(item.getJSONObject("filter"))});
        }
        return filter;
    }

    private static Object valueToJson(Object v) {
        JSONObject typed = new JSONObject();
        if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            JSONArray items = new JSONArray();
            for (Object item : stubs.Orm.items(v)) {
                items.add(valueToJson(item));
            }
            typed.put("t", "list");
            typed.put("v", items);
        } else if (v instanceof Date) {
            typed.put("t", "date");
            typed.put("v", ((Date) v).getTime());
        } else if (v instanceof Long || v instanceof Integer || v instanceof BigDecimal || v instanceof Boolean) {
            typed.put("t", v.getClass().getSimpleName());
            typed.put("v", v.toString());
        } else {
            typed.put("t", "string");
            typed.put("v", v == null ? null : v.toString());
        }
        return typed;
    }

    private static Object valueFromJson(Object raw) {
        JSONObject typed = (JSONObject) raw;
        String t = typed.getString("t");
        String v = typed.getString("v");
        switch (t) {
            case "list":
                List<Object> items = new ArrayList<>();
                JSONArray array = typed.getJSONArray("v");
                for (int i = 0; i < array.size(); i++) {
                    items.add(valueFromJson(array.get(i)));
                }
                return items;
            case "date":
                return new Date(Long.parseLong(v));
            case "Long":
                return Long.valueOf(v);
            case "Integer":
                return Integer.valueOf(v);
            case "BigDecimal":
                return new BigDecimal(v);
            case "Boolean":
                return Boolean.valueOf(v);
            default:
                return v;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        if (expression != null) {
            sb.append(expression);
        } else {
            Object shown = value != null && value.getClass().isArray() ? stubs.Orm.items(value) : value;
            sb.append(property).append(' ').append(cp).append(' ').append(shown instanceof String ? "'" + shown + "'" : shown);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}
