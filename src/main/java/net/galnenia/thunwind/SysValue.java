/*
 * Supplies marker values for the database's current time and typed null sentinels. Each getSys
 * factory returns a new java.sql date or time object. That object is stamped with the local clock
 * at creation and tagged through DatabaseValue, so consumers can tell it apart from an ordinary
 * value by its type. The single Null instance exposes the commons Null sentinels as fields, and
 * isNull tests any value against them.
 */
package net.galnenia.thunwind;

import java.io.InputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import net.galnenia.commons.util.Null;

public class SysValue {
    /**
     * Each marker type captures System.currentTimeMillis when built and reports the name
     * "sysdate", whatever its own SQL type is.
     */
    private static class SysDate extends java.sql.Date implements DatabaseValue {
        private static final long serialVersionUID = -579056088744995715L;

        private SysDate() {
            super(System.currentTimeMillis());
        }

        public String getName() {
            return "sysdate";
        }
    }

    private static class SysSQLDate extends java.sql.Date implements DatabaseValue {
        private static final long serialVersionUID = -455891127865137067L;

        private SysSQLDate() {
            super(System.currentTimeMillis());
        }

        public String getName() {
            return "sysdate";
        }
    }

    private static class SysTime extends java.sql.Time implements DatabaseValue {
        private static final long serialVersionUID = -3619156987695898302L;

        private SysTime() {
            super(System.currentTimeMillis());
        }

        public String getName() {
            return "sysdate";
        }
    }

    private static class SysTimestamp extends java.sql.Timestamp implements DatabaseValue {
        private static final long serialVersionUID = 8553811422753801856L;

        private SysTimestamp() {
            super(System.currentTimeMillis());
        }

        public String getName() {
            return "sysdate";
        }
    }

    // the field SysValue.Null hides the imported Null class in expressions, so the class is referenced by its full name
    public static class NullClass implements Null.NullValue {
        /**
         * Private, so outside SysValue the Null field is the only instance. Its fields mirror the
         * commons sentinels so that expressions can write SysValue.Null.Integer and similar.
         */
        private NullClass() {
        }

        public final String String = net.galnenia.commons.util.Null.String;
        public final Character Character = net.galnenia.commons.util.Null.Character;
        public final Byte Byte = net.galnenia.commons.util.Null.Byte;
        public final Short Short = net.galnenia.commons.util.Null.Short;
        public final Integer Integer = net.galnenia.commons.util.Null.Integer;
        public final Long Long = net.galnenia.commons.util.Null.Long;
        public final Float Float = net.galnenia.commons.util.Null.Float;
        public final Double Double = net.galnenia.commons.util.Null.Double;
        public final Boolean Boolean = net.galnenia.commons.util.Null.Boolean;
        public final Date Date = net.galnenia.commons.util.Null.Date;
        public final Time Time = net.galnenia.commons.util.Null.Time;
        public final Timestamp Timestamp = net.galnenia.commons.util.Null.Timestamp;
        public final byte[] ByteArray = net.galnenia.commons.util.Null.ByteArray;
        public final char[] CharArray = net.galnenia.commons.util.Null.CharArray;
        public final InputStream Stream = net.galnenia.commons.util.Null.Stream;
    }

    /**
     * Delegates to the commons Null check, so it accepts the same sentinels that the NullClass
     * fields hold.
     */
    public static boolean isNull(Object obj) {
        return net.galnenia.commons.util.Null.isNull(obj);
    }

    public static final NullClass Null = new NullClass();

    public interface DatabaseValue {
        String getName();
    }

    /**
     * Returns a new object per call, so two calls carry different creation times.
     */
    public static Date getSysDate() {
        return new SysDate();
    }

    /**
     * Both this and getSysDate return java.sql.Date, because the imported Date is the java.sql
     * one; only the runtime class differs.
     */
    public static java.sql.Date getSysSQLDate() {
        return new SysSQLDate();
    }

    public static Time getSysTime() {
        return new SysTime();
    }

    public static Timestamp getSysTimestamp() {
        return new SysTimestamp();
    }
}
