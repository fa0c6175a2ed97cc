/*
 * Tests how DataConvert converts between text, numbers, booleans, dates, java.time and Joda
 * values, enums, arrays and provider-backed types, and how it compares values of mixed types. The
 * static block registers a ValueProvider for Entity and an EnumValuesProviderFactory for Grade on
 * DataConvert when the class loads, before any test runs. Those registrations are global state
 * that every test method shares. Apart from that, each test is independent and asserts the
 * expected results, or the exception thrown for input that cannot convert.
 */
package net.galnenia.commons.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.bean.EnumValuesProvider;
import net.galnenia.commons.util.bean.EnumValuesProviderFactory;

import org.junit.jupiter.api.Test;

class DataConvertTest {

    enum Plain { A, B, C }

    /**
     * The expectations below show DataConvert reads and writes a Value enum through valueOf rather
     * than its name, so LARGE appears as "large".
     */
    enum Sized implements Value<String> {
        SMALL, LARGE;

        @Override
        public String valueOf() {
            return name().toLowerCase();
        }
    }

    /** An enum-like type whose instances come from a provider, keyed by an int. */
    static final class Grade implements AdvancedEnum {
        /**
         * Fixed instances with keys 1 and 2. The provider returns these very objects, which the
         * assertSame checks at the Grade conversions depend on.
         */
        static final List<Grade> ALL = Arrays.asList(new Grade(1), new Grade(2));
        final int key;

        Grade(int key) {
            this.key = key;
        }
    }

    /** Stands for its id, like an entity does through the thunwind ValueProvider. */
    static final class Entity {
        /**
         * The value the registered ValueProvider returns for an Entity, so an Entity converts and
         * prints as this long.
         */
        final long id;

        Entity(long id) {
            this.id = id;
        }
    }

    static {
        // Registered in a static initializer so it is in place before any test method calls
        // DataConvert, and it stays registered for later calls in the same JVM.
        DataConvert.addValueProvider(new ValueProvider() {
            @Override
            public boolean accpet(Object obj) {
                return obj instanceof Entity;
            }

            @Override
            public Object getValue(Object obj) {
                // Returns the boxed long, which is why valueOf(entity) equals 5L rather than the
                // int 5.
                return ((Entity) obj).id;
            }
        });
        DataConvert.addEnumValuesProviderFactory(new EnumValuesProviderFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <E extends AdvancedEnum> EnumValuesProvider<E> create(Class<E> enumType) {
                if (enumType != Grade.class) return null;
                return (EnumValuesProvider<E>) new EnumValuesProvider<Grade>() {
                    public List<Grade> getEnumObjects() {
                        return Grade.ALL;
                    }

                    public Grade getEnumObject(Object value) {
                        // Keys are 1-based: a Number k selects ALL.get(k - 1), so 1L gives the
                        // first Grade and 2 the second. A key outside 1..2 throws
                        // IndexOutOfBoundsException, and a value that is not a Number throws
                        // ClassCastException.
                        return Grade.ALL.get(((Number) value).intValue() - 1);
                    }

                    public Grade valueOf(String s) {
                        // Parses the text as an int key and reuses getEnumObject, so "2" gives
                        // ALL.get(1). Text that is not a number throws NumberFormatException.
                        return getEnumObject(Integer.valueOf(s));
                    }
                };
            }
        });
    }

    @Test
    void convertsBetweenStringsNumbersAndBooleans() {
        // Expected: " 42 " is trimmed to 42, 3.7d becomes 3L by truncation, 1.5f becomes exactly
        // 1.5 because the float is exact in binary, and 1E+3 prints as plain "1000" rather than in
        // exponent form.
        assertEquals(42, DataConvert.convertType(Integer.class, " 42 "));
        assertEquals(3L, DataConvert.convertType(Long.class, 3.7d));
        assertEquals(new BigDecimal("1.5"), DataConvert.convertType(BigDecimal.class, 1.5f));
        assertEquals("1000", DataConvert.convertType(String.class, new BigDecimal("1E+3")));
        assertEquals(1, DataConvert.convertType(int.class, true));
        // null and blank text give null, or the default of a primitive
        assertEquals(0, DataConvert.convertType(int.class, null));
        assertNull(DataConvert.convertValue(Integer.class, "  "));
        assertEquals('\0', (char) DataConvert.convertValue(char.class, null));
        // "Yes" is expected to read as true, while 0 and "off" read as false.
        assertTrue(DataConvert.convertType(Boolean.class, "Yes"));
        assertFalse(DataConvert.convertType(boolean.class, 0));
        assertFalse(DataConvert.toBoolean("off"));
        assertEquals(7, DataConvert.toInt("7"));
    }

    @Test
    void convertsDates() throws Exception {
        // Parsed with the same pattern that getValueString is expected to print for a Date, so the
        // expected value and the converted value agree whatever the machine's zone.
        Date d = DateUtils.getDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05");
        assertEquals(d, DataConvert.convertType(Date.class, "2020-01-02 03:04:05"));
        assertEquals(d.getTime(), DataConvert.convertType(Long.class, d));
        assertEquals(d, DataConvert.convertType(Date.class, d.getTime()));
        java.sql.Date sqlDate = DataConvert.convertType(java.sql.Date.class, d);
        assertEquals("2020-01-02", DataConvert.getValueString(sqlDate));
        assertEquals("2020-01-02 03:04:05", DataConvert.getValueString(d));
        assertEquals("2020/01/02", DataConvert.format(d, "yyyy/MM/dd"));
        // a text no date format reads gives null, not an error
        assertNull(DataConvert.convertType(Date.class, "not a date"));
    }

    @Test
    void convertsJavaTimeAndJodaValuesThroughTheirConverters() throws Exception {
        Date d = DateUtils.getDateFormat("yyyy-MM-dd").parse("2020-01-02");
        assertEquals(LocalDate.of(2020, 1, 2), DataConvert.convertType(LocalDate.class, "2020-01-02"));
        // d is local midnight, so the expected LocalDateTime at 00:00 assumes DataConvert uses the
        // same zone as getDateFormat.
        assertEquals(LocalDateTime.of(2020, 1, 2, 0, 0), DataConvert.convertType(LocalDateTime.class, d));
        assertEquals(d, DataConvert.convertType(Date.class, LocalDate.of(2020, 1, 2)));
        assertEquals(d.getTime(), DataConvert.convertType(Long.class, LocalDate.of(2020, 1, 2)));
        assertEquals("2020-01-02", DataConvert.getValueString(LocalDate.of(2020, 1, 2)));
        // "3" gives MARCH, so the text is taken as a month number counted from 1, not as an
        // ordinal (ordinal 3 is APRIL).
        assertEquals(Month.MARCH, DataConvert.convertValue(Month.class, "3"));
        assertTrue(DataConvert.isDate(LocalDate.class) && DataConvert.isBaseType(LocalDate.class));
        // LocalDate counts as a date and a base type, and is named "date".
        assertEquals("date", DataConvert.getDataTypeName(LocalDate.class));

        // Joda's LocalDate, YearMonth and DateTime are expected to follow the same rules as the
        // java.time types above.
        org.joda.time.LocalDate joda = new org.joda.time.LocalDate(2020, 1, 2);
        assertEquals(joda, DataConvert.convertType(org.joda.time.LocalDate.class, "2020-01-02"));
        assertEquals(joda, DataConvert.convertType(org.joda.time.LocalDate.class, d));
        assertEquals(d, DataConvert.convertType(Date.class, joda));
        assertEquals("2020-01", DataConvert.getValueString(new org.joda.time.YearMonth(2020, 1)));
        // An ISO text with a T and no zone is expected to read as local time, matching d.
        assertEquals(new org.joda.time.DateTime(d), DataConvert.convertType(org.joda.time.DateTime.class, "2020-01-02T00:00:00"));
        assertTrue(DataConvert.isDate(org.joda.time.DateTime.class));
    }

    @Test
    void convertsEnumsByNameOrdinalAndValue() {
        // An enum converts from its name ("B") or its ordinal (2 gives C), and to Integer as its
        // ordinal, so B becomes 1.
        assertEquals(Plain.B, DataConvert.convertType(Plain.class, "B"));
        assertEquals(Plain.C, DataConvert.convertType(Plain.class, 2));
        assertEquals(1, DataConvert.convertType(Integer.class, Plain.B));
        assertEquals("B", DataConvert.getValueString(Plain.B));
        // a Value enum reads and writes its value
        assertEquals(Sized.LARGE, DataConvert.convertType(Sized.class, "large"));
        assertEquals("small", DataConvert.getValueString(Sized.SMALL));
        assertEquals(String.class, DataConvert.getValueType(Sized.class));
        // An unknown name throws IllegalArgumentException, unlike unreadable date text, which
        // gives null.
        assertThrows(IllegalArgumentException.class, () -> DataConvert.convertType(Plain.class, "Z"));
    }

    @Test
    void advancedEnumsComeFromTheirProviderAndEntitiesStandForTheirValue() {
        // "2" goes through the provider's valueOf to index 1, and 1L goes through getEnumObject to
        // index 0; assertSame requires the shared instances.
        assertSame(Grade.ALL.get(1), DataConvert.convertType(Grade.class, "2"));
        assertSame(Grade.ALL.get(0), DataConvert.convertType(Grade.class, 1L));

        Entity entity = new Entity(5);
        // Through the registered ValueProvider, Entity(5) stands for the id 5: as text "5", as
        // Integer 5, and as valueOf the raw Long 5L.
        assertEquals("5", DataConvert.getValueString(entity));
        assertEquals(5, DataConvert.convertType(Integer.class, entity));
        assertEquals(5L, DataConvert.valueOf(entity));
    }

    @Test
    void convertsArrays() {
        // The text is split on commas and each piece trimmed, so "1, 2,3" gives 1, 2, 3. Mixed
        // elements such as Integer 1 and "2" each convert to Long, and a single name gives a
        // one-element array.
        assertArrayEquals(new int[] {1, 2, 3}, DataConvert.convertType(int[].class, "1, 2,3"));
        assertArrayEquals(new Long[] {1L, 2L}, DataConvert.convertType(Long[].class, Arrays.asList(1, "2")));
        assertArrayEquals(new Plain[] {Plain.A}, DataConvert.convertType(Plain[].class, "A"));
        // A blank element in a primitive array becomes 0, the primitive default, just as null does
        // for int.class.
        assertArrayEquals(new double[] {4, 0}, (double[]) DataConvert.convertArray(double.class, new String[] {"4", ""}));
        assertArrayEquals(new Object[] {1, 2}, DataConvert.boxArray(new int[] {1, 2}));
    }

    @Test
    void unconvertibleValuesThrow() {
        // a bad number text is a NumberFormatException, which request binding catches
        assertThrows(NumberFormatException.class, () -> DataConvert.convertType(Integer.class, "abc"));
        // Trailing characters are rejected: "12x" throws rather than reading 12.
        assertThrows(NumberFormatException.class, () -> DataConvert.parseInt("12x"));
        // A Map cannot become an Integer, and that surfaces as ClassCastException rather than
        // NumberFormatException.
        assertThrows(ClassCastException.class, () -> DataConvert.convertType(Integer.class, Collections.emptyMap()));
        assertFalse(DataConvert.isConvertable(Date.class, Boolean.class));
        assertTrue(DataConvert.isConvertable(Long.class, Integer.class));
    }

    @Test
    void comparesAcrossTypes() {
        // Comparison is numeric across types: BigDecimal 2.0 equals int 2 regardless of scale, and
        // 1 sorts below 2.5.
        assertEquals(0, DataConvert.compare(new BigDecimal("2.0"), 2));
        assertTrue(DataConvert.compare(1, 2.5d) < 0);
        // null sorts below any value, including 0.
        assertTrue(DataConvert.compare(null, 0) < 0);
        // Bytes compare as unsigned: 0xFF counts as 255 and sorts above 1, whereas as a signed
        // byte it would be -1.
        assertTrue(DataConvert.compare(new byte[] {(byte) 0xFF}, new byte[] {1}) > 0);
        // Date(1000) is one second after the epoch, so it sorts before 2020-01-01.
        assertTrue(DataConvert.compare(new Date(1000), LocalDate.of(2020, 1, 1)) < 0);
    }
}
