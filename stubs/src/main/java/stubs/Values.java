// Stand-in for the host platform: value conversions between Java values, field kinds and SQL.
package stubs;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public final class Values {
    private Values() {
    }

    public static Object initial(String kind) {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "long":
            case "pk":
                return 0L;
            case "text":
                return "";
            default:
                return null;
        }
    }

    /** The value a field of this kind keeps when given v. */
    public static Object convert(DynamicProperty p, Object v) {
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if (v == null) {
            return initial(p.getKind());
        }
        switch (p.getKind()) {
            case "decimal":
                return toDecimal(v);
            case "int":
                return (int) toLong(v);
            case "long":
            case "pk":
                return toLong(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                if (v instanceof String && ((String) v).isEmpty()) {
                    return null;
                }
                return ((BasedataProp) p).getTypeField() == null && Db.refKeyIsText((BasedataProp) p) ? v.toString() : (Object) toLong(v);
            default:
                return v instanceof String ? v : (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
        }
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** A value read from a column, as the field kind keeps it. */
    public static Object fromSql(String kind, Object v) {
        if (v == null) {
            return "text".equals(kind) ? "" : null;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if ("ref".equals(kind) || "pk".equals(kind) || "long".equals(kind)) {
            return v instanceof Number ? (Object) ((Number) v).longValue() : v;
        }
        return v;
    }

    /** A value as a statement parameter for a column of the given kind. */
    public static Object toSql(String kind, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if (v == null) {
            return null;
        }
        if (kind != null) {
            switch (kind) {
                case "boolean":
                    return toBoolean(v);
                case "date":
                    return new Timestamp(toDate(v).getTime());
                case "text":
                    return v instanceof Date ? v : v.toString();
                default:
                    break;
            }
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
