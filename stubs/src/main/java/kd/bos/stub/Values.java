// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/** Conversions between the value forms the platform accepts. */
public final class Values {
    private Values() {
    }

    /** The id behind a basedata value: the object's pk, or the value itself. */
    public static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static Number number(Object v) {
        v = pk(v);
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static BigDecimal decimal(Object v) {
        Number n = number(v);
        if (n == null || n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof Double || n instanceof Float) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return new BigDecimal(n.toString());
    }

    /** A BigDecimal without the trailing zeros of its column scale: 10.0000000000 reads as 10. */
    public static BigDecimal plain(BigDecimal v) {
        if (v == null) {
            return null;
        }
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }

    /** A date from a Date, epoch millis, or text "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return v == null ? null : new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /**
     * A value in the kind of a typed field: decimals as BigDecimal, dates as Date, booleans,
     * whole numbers; text, combo and basedata values stay as given.
     */
    public static Object convert(Object prop, Object value) {
        if (value == null || prop instanceof BasedataProp) {
            return value;
        }
        if (prop instanceof DecimalProp) {
            return decimal(value);
        }
        if (prop instanceof DateTimeProp) {
            return date(value);
        }
        if (prop instanceof BooleanProp) {
            return bool(value);
        }
        if (prop instanceof IntegerProp) {
            return number(value).intValue();
        }
        if (prop instanceof LongProp) {
            return number(value).longValue();
        }
        return prop instanceof FieldProp && !(value instanceof String) ? value.toString() : value;
    }

    /** Compares two values by value: numbers by amount, booleans with 1/0, basedata by id. */
    public static int compare(Object a, Object b) {
        a = pk(a);
        b = pk(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return decimal(a).compareTo(decimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
