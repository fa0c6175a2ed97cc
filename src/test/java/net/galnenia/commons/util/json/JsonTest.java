/*
 * Round-trip tests for JsonSerializer and JsonParser, plus one for the XML bean serializer and
 * loader, on beans defined here. Order carries a string, Date, enum, nested Item, list and map.
 * Each is serialized to text and parsed back into the declared type. Shape and Figure carry
 * SerializedTypeInfo annotations that map a name to a concrete class, one as a field inside the
 * object and one as a wrapping key, so the interface-typed fields of Drawing can be rebuilt.
 * Smaller tests cover pretty-printed empty values, the error message for malformed text, typed
 * array reads and conversion to Map.
 */
package net.galnenia.commons.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.annotation.ClassNameMap;
import net.galnenia.commons.annotation.SerializedTypeInfo;
import net.galnenia.commons.util.UtilException;
import net.galnenia.commons.util.xml.XmlBeanLoader;
import net.galnenia.commons.util.xml.XmlBeanSerializer;
import net.galnenia.commons.util.xml.XmlUtils;

public class JsonTest {

    public enum Status {
        NEW, PAID
    }

    public static class Item {
        private String name;
        private int count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Its fields cover each kind of value the round trips check: a string, Date, enum, nested
     * bean, list of beans and a map with Double values.
     */
    public static class Order {
        private String id;
        private Date created;
        private Status status;
        private Item first;
        private List<Item> items;
        private Map<String, Double> prices;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public Item getFirst() {
            return first;
        }

        public void setFirst(Item first) {
            this.first = first;
        }

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public Map<String, Double> getPrices() {
            return prices;
        }

        public void setPrices(Map<String, Double> prices) {
            this.prices = prices;
        }
    }

    /**
     * The discriminator is a "type" field inside the object, holding "circle" for Circle, as the
     * expected text at the serialize check shows.
     */
    @SerializedTypeInfo(field = "type", map = @ClassNameMap(name = "circle", type = Circle.class))
    public interface Shape {
    }

    public static class Circle implements Shape {
        private int radius;

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }
    }

    /**
     * With an empty field, the object is wrapped under the key "square" instead of getting a
     * discriminator field, as the expected {"square":{"side":2}} shows.
     */
    @SerializedTypeInfo(field = "", map = @ClassNameMap(name = "${this}", field = "square", type = Square.class))
    public interface Figure {
    }

    public static class Square implements Figure {
        private int side;

        public int getSide() {
            return side;
        }

        public void setSide(int side) {
            this.side = side;
        }
    }

    public static class Drawing {
        private Shape shape;
        private Figure figure;

        public Shape getShape() {
            return shape;
        }

        public void setShape(Shape shape) {
            this.shape = shape;
        }

        public Figure getFigure() {
            return figure;
        }

        public void setFigure(Figure figure) {
            this.figure = figure;
        }
    }

    private static Item item(String name, int count) {
        Item item = new Item();
        item.setName(name);
        item.setCount(count);
        return item;
    }

    @Test
    public void beanGraphRoundTrip() throws Exception {
        Order order = new Order();
        // The quotes and the space in the id make string escaping part of the round trip.
        order.setId("A-1 \"quoted\"");
        order.setCreated(new Date(1700000000000L));
        order.setStatus(Status.PAID);
        order.setFirst(item("pen", 2));
        order.setItems(new ArrayList<Item>(List.of(item("pen", 2), item("ink", 5))));
        order.setPrices(new LinkedHashMap<String, Double>(Map.of("pen", 1.5)));

        String json = new JsonSerializer().serialize(order).toString();
        // The enum is written as its constant name in quotes.
        assertTrue(json.contains("\"status\":\"PAID\""), json);

        Order copy = new JsonParser(json).parse(Order.class);
        assertEquals(order.getId(), copy.getId());
        // Date equality compares milliseconds, so the serialized form must keep full precision.
        assertEquals(order.getCreated(), copy.getCreated());
        assertEquals(Status.PAID, copy.getStatus());
        assertEquals("pen", copy.getFirst().getName());
        assertEquals(2, copy.getItems().size());
        assertEquals("ink", copy.getItems().get(1).getName());
        assertEquals(5, copy.getItems().get(1).getCount());
        // The value comes back as the Double 1.5, taken from the declared Map<String, Double>
        // type.
        assertEquals(1.5, copy.getPrices().get("pen"));
    }

    @Test
    public void xmlMapKeysRoundTrip() throws Exception {
        Order order = new Order();
        // "2 bad key" starts with a digit and contains spaces, neither of which an XML element
        // name allows, so map keys must be stored some other way to survive.
        order.setPrices(new LinkedHashMap<String, Double>(Map.of("pen", 1.5, "2 bad key", 2.0)));
        byte[] xml = XmlUtils.saveDocument(new XmlBeanSerializer(null).serialize(order).getDocument(), "UTF-8");
        Order copy = new XmlBeanLoader() {
        }.loadObject(XmlUtils.createDocument(xml).getDocumentElement(), Order.class);
        assertEquals(order.getPrices(), copy.getPrices());
    }

    @Test
    public void declaredTypeInfoNamesTheRealClass() throws Exception {
        Drawing drawing = new Drawing();
        Circle circle = new Circle();
        circle.setRadius(3);
        drawing.setShape(circle);
        Square square = new Square();
        square.setSide(2);
        drawing.setFigure(square);

        String json = new JsonSerializer().serialize(drawing).toString();
        // Exact fragments fix the layout: the discriminator comes first, and there are no spaces
        // after colons or commas.
        assertTrue(json.contains("\"shape\":{\"type\":\"circle\",\"radius\":3}"), json);
        assertTrue(json.contains("\"figure\":{\"square\":{\"side\":2}}"), json);

        Drawing copy = new JsonParser(json).parse(Drawing.class);
        assertEquals(3, assertInstanceOf(Circle.class, copy.getShape()).getRadius());
        assertEquals(2, assertInstanceOf(Square.class, copy.getFigure()).getSide());
    }

    @Test
    public void prettyPrintedEmptyValuesParse() throws Exception {
        // Newlines and spaces sit inside each empty pair. The empty object gives an Item with a
        // null name, and the empty array and object give an empty list and map, not null.
        Order copy = new JsonParser("{\n  \"first\": {\n  },\n  \"items\": [\n  ],\n  \"prices\": {\n  }\n}").parse(Order.class);
        assertEquals(null, copy.getFirst().getName());
        assertEquals(0, copy.getItems().size());
        assertEquals(0, copy.getPrices().size());
    }

    @Test
    public void malformedTextGivesParserError() {
        UtilException ex = assertThrows(UtilException.class, () -> new JsonParser("{\"id\":\"A\",}").parse(Order.class));
        // The trailing comma before the closing brace leaves an empty value, and the message
        // starts with that reason and the row where it was found.
        assertTrue(ex.getMessage().startsWith("empty value,at row:1"), ex.getMessage());
    }

    @Test
    public void arrayElementReadByItsTypeName() throws Exception {
        JsonArray array = new JsonParser("[[1,2],[3]]").parse(JsonArray.class);
        // getArray converts element 0 into an array of the class named by the string.
        Integer[] first = array.getArray(0, "java.lang.Integer");
        assertEquals(List.of(1, 2), List.of(first));
    }

    @Test
    public void objectConvertsToMap() throws Exception {
        JsonObject object = new JsonParser("{\"a\":{\"x\":1},\"b\":\"t\"}").parse(JsonObject.class);
        Map<?, ?> map = (Map<?, ?>) net.galnenia.commons.util.DataConvert.convertToType(Map.class, object);
        assertEquals("t", map.get("b"));
        // The nested object counts as one entry, so the map has two keys, a and b.
        assertEquals(2, map.size());
    }
}
