/*
 * Tests Null's markers: isNull accepts null, the shared markers and any NullValue instance, but
 * not an ordinary value equal to a marker. get maps a type to its typed marker.
 */
package net.galnenia.commons.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NullTest {

    @Test
    void markersAreNullButEqualValuesAreNot() {
        assertTrue(Null.isNull(null));
        assertTrue(Null.isNull(Null.Object));
        assertTrue(Null.isNull(Null.Integer));
        assertTrue(Null.isNull(new Null.NullValue() {
        }));
        // a real zero or empty string equals the marker but is not the marker
        assertFalse(Null.isNull(Integer.valueOf(0)));
        assertFalse(Null.isNull(""));
    }

    @Test
    void getGivesTheTypedMarkerForBinding() {
        assertSame(Null.Integer, Null.get(int.class));
        assertSame(Null.String, Null.get(String.class));
        // java.util.Date maps to the Timestamp marker and java.sql.Date to the Date marker, while
        // a type without its own marker, such as BigDecimal, gets Null.Object.
        assertSame(Null.Timestamp, Null.get(java.util.Date.class));
        assertSame(Null.Date, Null.get(java.sql.Date.class));
        assertSame(Null.Object, Null.get(BigDecimal.class));
    }
}
