/*
 * Evaluates a CreditCondition against a bill or entry row. Each filter row is paired by index with
 * the Field from getFields; that field's value is read from the source, reduced to its primary key
 * if it is base data, and compared by isRowMatch. The comparison picks numeric, date, boolean or
 * string ordering from the actual value's type. Row results are folded left to right without
 * precedence, so "a or b and c" is read as "(a or b) and c".
 */
package kd.scmc.ccm.business.prefilter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition.FilterRow;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.exprfilter.CreditCondition;

/**
 * 按单据策略的过滤条件判断单据或分录行是否适用。条件行自左向右按且/或合并；
 * 没有条件时都适用。引用基础资料的字段按其主键比较，空值只满足“为空”。
 */
public class BillConditionFilter implements BillFilter {
    private CreditCondition condition;

    public BillConditionFilter(CreditCondition condition) {
        this.condition = condition;
    }

    /**
     * 条件含分录字段时，任一分录行适用即单据适用
     */
    @Override
    public boolean isBillMatch(DynamicObject bill) {
        if (condition == null || condition.getRows().isEmpty()) {
            return true;
        }
        // Only the first field that sits in an entry decides the path: the whole condition is
        // evaluated against each row of that entry.
        for (Field field : condition.getFields()) {
            if (field.getEntryKey() != null) {
                for (DynamicObject row : bill.getDynamicObjectCollection(field.getEntryKey())) {
                    if (isMatch(row)) {
                        return true;
                    }
                }
                // An entry with no rows, or with none matching, rejects the bill without testing
                // the header.
                return false;
            }
        }
        return isMatch(bill);
    }

    @Override
    public boolean isRowMatch(DynamicObject row) {
        // Unlike isBillMatch, the given row is tested as it is, without looking into any entry.
        return condition == null || condition.getRows().isEmpty() || isMatch(row);
    }

    private boolean isMatch(DynamicObject source) {
        List<FilterRow> rows = condition.getRows();
        List<Field> fields = condition.getFields();
        boolean result = true;
        for (int i = 0; i < rows.size(); i++) {
            boolean match = isRowMatch(rows.get(i), fields.get(i).getValue(source));
            // The first row seeds the result, so its own logic is ignored; for example, rows true,
            // "or false" and "and false" give (true or false) and false, which is false.
            if (i == 0) {
                result = match;
            } else if ("or".equalsIgnoreCase(rows.get(i).getLogic())) {
                result = result || match;
            } else {
                result = result && match;
            }
        }
        return result;
    }

    private boolean isRowMatch(FilterRow row, Object actual) {
        if (actual instanceof DynamicObject) {
            // Reducing base data to its key lets the condition hold plain ids, so a customer
            // object with id 100 compares equal to "100".
            actual = ((DynamicObject) actual).getPkValue();
        }
        // A missing operator means equality; trimming and lower-casing let "IS NULL" or " In "
        // match the cases below.
        String cp = row.getCompare() == null ? "=" : row.getCompare().trim().toLowerCase();
        Object expected = row.getValue();
        switch (cp) {
            case "is null":
                // The two null tests accept any actual value, null included, which is why they run
                // before the null guard below.
                return StringUtils.isBlank(actual);
            case "is not null":
                return StringUtils.isNotBlank(actual);
            case "in":
                // Membership needs a value, so a null actual fails both "in" and "not in".
                return actual != null && contains(expected, actual);
            case "not in":
                return actual != null && !contains(expected, actual);
            case "like":
                return actual != null && expected != null && likePattern(expected.toString()).matcher(actual.toString()).matches();
            default:
                break;
        }
        // From here on every operator, "!=" included, is false when either side is null.
        if (actual == null || expected == null) {
            return false;
        }
        int result = compare(actual, expected);
        switch (cp) {
            case "=":
                return result == 0;
            case "!=":
            case "<>":
                return result != 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            default:
                // Reached only for operators that neither switch matches.
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较符“%s”。",
                        "BillConditionFilter_0", "scmc-ccm"), cp));
        }
    }

    private boolean contains(Object expected, Object actual) {
        // Expected values may be a collection, an object array or comma-separated text; "1, 2,3"
        // splits into "1", " 2" and "3", and each string item is trimmed before comparing.
        Collection<?> items = expected instanceof Collection ? (Collection<?>) expected
                : expected != null && expected.getClass().isArray() ? Arrays.asList((Object[]) expected)
                : Arrays.asList(String.valueOf(expected).split(","));
        for (Object item : items) {
            if (item != null && compare(actual, item instanceof String ? ((String) item).trim() : item) == 0) {
                return true;
            }
        }
        return false;
    }

    private int compare(Object actual, Object expected) {
        if (actual instanceof Number) {
            try {
                // Numbers compare by value, so 10 equals "10.00"; if the expected text is not
                // numeric, both sides fall back to string order.
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString().trim()));
            } catch (NumberFormatException e) {
                return actual.toString().compareTo(expected.toString());
            }
        }
        if (actual instanceof Date) {
            return ((Date) actual).compareTo(toDate(expected));
        }
        if (actual instanceof Boolean) {
            // Text "1" or "true", in any case, means true, and any other text means false.
            boolean value = expected instanceof Boolean ? (Boolean) expected
                    : "1".equals(expected.toString()) || "true".equalsIgnoreCase(expected.toString());
            return Boolean.compare((Boolean) actual, value);
        }
        // Other types compare by toString, which is lexicographic, so "10" sorts before "9".
        return actual.toString().compareTo(expected.toString());
    }

    private Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            // Text longer than ten characters is parsed with a time-of-day part and shorter text
            // as a date only; a parse failure raises KDBizException naming the text.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("过滤条件的日期“%s”格式不对。",
                    "BillConditionFilter_1", "scmc-ccm"), text));
        }
    }

    /**
     * SQL 的 like：% 任意串，_ 任一字符
     */
    private Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                // "%" becomes ".*" and "_" becomes ".", while every other character is quoted so
                // regex metacharacters match literally. DOTALL lets wildcards span line breaks,
                // and matches() requires the whole text to fit, so "ab%" matches "abc" but not
                // "xabc".
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
