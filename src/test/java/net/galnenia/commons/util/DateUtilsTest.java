/*
 * Tests DateUtils.toDate on local, ISO and RFC-style texts, checks that it returns null for
 * anything that is not a complete valid date, and checks a round trip through the default format.
 * Expected values for local forms come from local(), which parses with getDateFormat so they share
 * the zone toDate uses, while zoned forms compare against one fixed epoch value.
 */
package net.galnenia.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    /**
     * Parses with milliseconds so one helper covers all expected values, such as "10:20:30.123",
     * in the parser's local zone.
     */
    private static long local(String s) throws Exception {
        return DateUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(s).getTime();
    }

    @Test
    void toDateReadsLocalForms() throws Exception {
        assertEquals(local("2020-01-02 00:00:00.000"), DateUtils.toDate("2020-01-02").getTime());
        assertEquals(local("2020-01-02 10:20:30.000"), DateUtils.toDate(" 2020-01-02 10:20:30 ").getTime());
        assertEquals(local("2020-01-02 10:20:30.123"), DateUtils.toDate("2020-01-02 10:20:30.123").getTime());
        assertEquals(local("2020-01-02 10:20:00.000"), DateUtils.toDate("2020-01-02 10:20").getTime());
        assertEquals(local("2020-01-02 10:20:30.000"), DateUtils.toDate("2020-01-02T10:20:30").getTime());
    }

    @Test
    void toDateReadsZonedForms() {
        long utc = 1577960430000L; // 2020-01-02T10:20:30Z
        assertEquals(utc, DateUtils.toDate("2020-01-02T10:20:30Z").getTime());
        assertEquals(utc, DateUtils.toDate("2020-01-02T18:20:30+08:00").getTime());
        assertEquals(utc, DateUtils.toDate("Thu, 02 Jan 2020 10:20:30 GMT").getTime());
        assertEquals(utc, DateUtils.toDate("Thu, 02 Jan 2020 18:20:30 +0800").getTime());
        Date d = new Date(utc);
        // The z pattern writes a zone name, and reading that text back must give the same instant.
        assertEquals(utc, DateUtils.toDate(DateUtils.toString(d, "yyyy-MM-dd'T'HH:mm:ssz")).getTime());
    }

    @Test
    void toDateGivesNullForWhatIsNotADate() {
        assertNull(DateUtils.toDate(null));
        assertNull(DateUtils.toDate(""));
        assertNull(DateUtils.toDate("abc"));
        // A bare digit string is not read as epoch milliseconds or as a year.
        assertNull(DateUtils.toDate("12345"));
        // Month 13 must give null rather than roll over into the next year as a lenient parser
        // would.
        assertNull(DateUtils.toDate("2020-13-01"));
        // Trailing text after an otherwise valid date rejects the whole text.
        assertNull(DateUtils.toDate("2020-01-02 10:20:30 trailing"));
    }

    @Test
    void defaultFormatRoundTrips() {
        Date d = DateUtils.toDate("2020-03-04 05:06:07");
        assertEquals("2020-03-04 05:06:07", DateUtils.toString(d));
        assertEquals(d, DateUtils.toDate(DateUtils.toString(d)));
    }
}
