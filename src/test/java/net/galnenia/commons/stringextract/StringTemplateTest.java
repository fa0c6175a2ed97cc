/*
 * Checks StringTemplate parsing and extraction along with Varints encoding. In a template, ${name}
 * captures text and a type after the name, such as int or int+, restricts what matches. ${for
 * x}…${end for} gathers repeated matches into a list, with ${this} standing for each item.
 * Extraction returns a map from names to captured strings, and extractAll returns one value per
 * match. Malformed templates throw StringTemplateException while parsing.
 */
package net.galnenia.commons.stringextract;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.protobuf.Varints;

public class StringTemplateTest {

    @Test
    public void extractsVariablesAndLoops() throws Exception {
        StringTemplate template = StringTemplate.parse("name: ${name}, age: ${age int};");
        // The match is found inside longer text, and spacing may differ from the template's
        // literals; values come back as strings, so age is "42".
        Map<String, Object> map = template.extract("Record name:Alice Smith,  age: 42; rest");
        assertEquals("Alice Smith", map.get("name"));
        assertEquals("42", map.get("age"));

        // a text that does not match leaves the map empty
        assertTrue(template.extract("name: Bob, age: unknown;").isEmpty());

        StringTemplate list = StringTemplate.parse("<ul>${for items}<li>${this}</li>${end for}</ul>");
        Map<String, Object> items = list.extract("x<ul><li>a</li><li>b c</li></ul>y");
        assertEquals(Arrays.asList("a", "b c"), items.get("items"));

        // extractAll yields one value per match; "[-3]" is skipped, so int+ does not match a
        // leading minus.
        List<Object> all = StringTemplate.parse("[${this int+}]").extractAll("[1] [22] [-3] [4]");
        assertEquals(Arrays.asList("1", "22", "4"), all);
    }

    @Test
    public void rejectsBrokenTemplates() {
        // The four failures are an unclosed ${, an unknown type, an end for with no for, and a for
        // with no end for.
        assertThrows(StringTemplateException.class, () -> StringTemplate.parse("a ${x"));
        assertThrows(StringTemplateException.class, () -> StringTemplate.parse("a ${x nosuch} b"));
        assertThrows(StringTemplateException.class, () -> StringTemplate.parse("a ${end for} b"));
        assertThrows(StringTemplateException.class, () -> StringTemplate.parse("${for x}a${x}"));
    }

    @Test
    public void varintsRoundTrip() throws Exception {
        assertArrayEquals(new byte[] { (byte) 0xAC, 0x02 }, Varints.intToVarint(300));
        assertArrayEquals(new byte[] { 0 }, Varints.intToVarint(0));
        // Round trips include negatives and both int extremes, which the encoding must carry
        // without loss.
        for (int i : new int[] { 1, 127, 128, 16384, 300, Integer.MAX_VALUE, -1, Integer.MIN_VALUE }) {
            assertEquals(i, Varints.varintToInt(Varints.intToVarint(i)), "int " + i);
        }
        for (long l : new long[] { 0, 1L << 35, Long.MAX_VALUE, -2 }) {
            assertEquals(l, Varints.varintToLong(Varints.longToVarint(l)), "long " + l);
        }
        // Values written back to back are read in the same order, and the final -1 shows each read
        // took exactly its own bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Varints.writeShort((short) -5, out);
        Varints.writeLong(1234567890123L, out);
        Varints.writeInt(150, out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals((short) -5, Varints.readShort(in));
        assertEquals(1234567890123L, Varints.readLong(in));
        assertEquals(150, Varints.readInt(in));
        assertEquals(-1, in.read());
    }
}
