/*
 * Checks BeanUtils across its areas: property paths that create missing objects, expression
 * evaluation and its two error kinds, and generic type resolution through a subclass. It also
 * covers parameter names, binding request parameters into a bean, annotations carried by an
 * @Interpolation meta-annotation, copying maps into beans, javax.script, and variable-name checks.
 * The nested classes are fixtures. Customer holds an Address; Page<T> is generic and CustomerPage
 * fixes T to Customer and adds an array. Response, Responses and FromHeader on call supply the
 * annotation inputs.
 */
package net.galnenia.commons.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.annotation.Interpolation;

public class BeanUtilsTest {

    public static class Address {
        private String city;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }

    public static class Customer {
        private String name;
        private Integer age;
        private Address address;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getAge() {
            return age;
        }

        public void setAge(Integer age) {
            this.age = age;
        }

        public Address getAddress() {
            return address;
        }

        public void setAddress(Address address) {
            this.address = address;
        }
    }

    /**
     * Its items and first have the concrete type Customer only when seen through CustomerPage.
     */
    public static class Page<T> {
        private List<T> items;
        private T first;

        public List<T> getItems() {
            return items;
        }

        public void setItems(List<T> items) {
            this.items = items;
        }

        public T getFirst() {
            return first;
        }

        public void setFirst(T first) {
            this.first = first;
        }
    }

    public static class CustomerPage extends Page<Customer> {
        private Integer[] ids;

        public Integer[] getIds() {
            return ids;
        }

        public void setIds(Integer[] ids) {
            this.ids = ids;
        }
    }

    /**
     * Repeatable with Responses as container; call carries just one direct Response, so no
     * container is present there.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Repeatable(Responses.class)
    public @interface Response {
        String name() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Responses {
        Response[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Interpolation
    @Response(name = "header:${{value}}")
    public @interface FromHeader {
        String value();
    }

    /**
     * Exists only as a target for annotation and parameter-name lookups.
     */
    @Response(name = "body")
    @FromHeader("token")
    public void call(long id, String name) {
    }

    @Test
    public void nestedPropertiesAndEl() throws Exception {
        Customer customer = new Customer();
        // address starts null, so setValue must create the Address along the path.
        BeanUtils.setValue(customer, "address.city", "Paris");
        assertEquals("Paris", customer.getAddress().getCity());
        assertEquals("Paris", BeanUtils.getValue(customer, "address.city"));
        // a list made on the path keeps its declared element type
        CustomerPage page = new CustomerPage();
        // items starts null; the list and the element at index 0 are both created on the way.
        BeanUtils.setValue(page, "items[0].address.city", "Rome");
        assertEquals("Rome", page.getItems().get(0).getAddress().getCity());

        // Gives the declared type at the end of the path, here String for city.
        TypeValue typeValue = BeanUtils.getExpressionTypeValue("address.city", customer, true);
        assertEquals(String.class, typeValue.getType());

        customer.setName("Ann");
        Map<String, Object> variables = new HashMap<>();
        variables.put("n", 2);
        // Names resolve against customer and then the variables map; with n = 2, (n + 1) is 3, and
        // '+' with a string concatenates.
        assertEquals("Ann/Paris/3", BeanUtils.eval("name + '/' + address.city + '/' + (n + 1)", customer, variables));
        assertTrue(BeanUtils.getBooleanExpressionValue("address.city == 'Paris'", customer, null));
    }

    @Test
    public void missingAndNullProperties() throws Exception {
        Customer customer = new Customer();
        // The evaluator's error is wrapped in UtilException; its cause is classified as an unknown
        // property, not a null one.
        UtilException ex = assertThrows(UtilException.class, () -> BeanUtils.eval("nope", customer, null));
        assertTrue(BeanUtils.getEl().isNoSuchPropertyException(ex.getCause()));
        assertFalse(BeanUtils.getEl().isNullPropertyException(ex.getCause()));

        // address is null here, so reaching city is the null-property kind.
        ex = assertThrows(UtilException.class, () -> BeanUtils.eval("address.city", customer, null));
        assertTrue(BeanUtils.getEl().isNullPropertyException(ex.getCause()));
        assertFalse(BeanUtils.getEl().isNoSuchPropertyException(ex.getCause()));

        // The reflection lookups report an unknown property as NoSuchMethodException instead.
        assertThrows(NoSuchMethodException.class, () -> BeanUtils.getProperty(Customer.class, "nope"));
        assertThrows(NoSuchMethodException.class, () -> BeanUtils.getExpressionTypeValue("address.nope", customer, true));
    }

    @Test
    public void genericTypesAreResolved() throws Exception {
        // getGType keeps the generic List<T>, and its element resolves to Customer through
        // CustomerPage.
        PropertyInfo items = BeanUtils.getProperty(CustomerPage.class, "items");
        assertEquals(Customer.class, BeanUtils.getCollectionElementType(items.getGType()));
        assertEquals(Customer.class, BeanUtils.getProperty(CustomerPage.class, "first").getType());
        assertEquals(Customer.class, BeanUtils.getRealType(Page.class, "T", CustomerPage.class));
        // Resolved against Page itself, T stays the bare type variable.
        assertEquals(Page.class.getTypeParameters()[0], BeanUtils.getRealType(Page.class, "T", Page.class));

        Type type = BeanUtils.getTypeForName("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>[]");
        // Printing a parsed type and parsing it again gives an equal Type.
        assertEquals(type, BeanUtils.getTypeForName(BeanUtils.toString(type)));
        Type mapType = BeanUtils.getArrayElementType(type);
        assertEquals(BeanUtils.getListType(Integer.class), BeanUtils.getMapValueType(mapType));
        // toClass drops the type arguments, so an array of the parameterized Map becomes Map[].
        assertEquals(Map[].class, BeanUtils.toClass(type));
        // Nested class names use '.' in both directions, not '$'.
        assertEquals(BeanUtilsTest.Page.class, BeanUtils.getClassForName("net.galnenia.commons.util.BeanUtilsTest.Page"));
        assertEquals("net.galnenia.commons.util.BeanUtilsTest.Page[]", BeanUtils.getClassName(Page[].class));
    }

    @Test
    public void parameterNames() throws Exception {
        Method method = BeanUtilsTest.class.getMethod("call", long.class, String.class);
        assertArrayEquals(new String[]{"id", "name"}, BeanUtils.getParameterNames(method));
    }

    @Test
    public void requestParametersBindToForm() throws Exception {
        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("page.first.name", new String[]{"Bob"});
        parameters.put("page.first.age", new String[]{""});
        parameters.put("page.items[1].address.city", new String[]{"Rome"});
        // Two values for one key are expected to become a two-element array.
        parameters.put("page.ids", new String[]{"1", "2"});
        parameters.put("other", new String[]{"x"});

        CustomerPage page = new CustomerPage();
        page.setFirst(new Customer());
        page.getFirst().setAge(7);
        // Keys are matched under the prefix "page", which stands for the page object itself.
        BeanUtils.setExpressionValue(page, parameters, "page", new BeanUtils.DefaultExpressionValueConverter());

        assertEquals("Bob", page.getFirst().getName());
        // an empty parameter leaves the old value unless a rule allows null
        assertEquals(7, (int) page.getFirst().getAge());
        // Setting only items[1] gives a list of size 2 with null at index 0.
        assertEquals(2, page.getItems().size());
        assertNull(page.getItems().get(0));
        assertEquals("Rome", page.getItems().get(1).getAddress().getCity());
        assertArrayEquals(new Integer[]{1, 2}, page.getIds());
    }

    @Test
    public void metaAnnotationsAreInterpolated() throws Exception {
        Method method = BeanUtilsTest.class.getMethod("call", long.class, String.class);
        @SuppressWarnings("unchecked")
        List<Annotation> responses = BeanUtils.getAnnotations(new Class[]{Response.class}, method);
        assertEquals(2, responses.size());
        assertEquals("body", ((Response) responses.get(0)).name());
        assertEquals("header:token", ((Response) responses.get(1)).name());
        assertEquals("body", BeanUtils.getAnnotation(Response.class, method).name());
        // With a single direct Response, Java does not wrap it in a Responses container, so none
        // is found.
        assertSame(null, BeanUtils.getAnnotation0(Responses.class, method));
    }

    @Test
    public void copyBeanFromMap() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "Eve");
        map.put("age", "31");
        map.put("address", Collections.singletonMap("city", "Oslo"));
        // "31" is converted to Integer for age, and the nested map becomes an Address.
        Customer customer = BeanUtils.copyBean(map, Customer.class);
        assertEquals("Eve", customer.getName());
        assertEquals(31, (int) customer.getAge());
        assertEquals("Oslo", customer.getAddress().getCity());
    }

    @Test
    public void scriptsRunThroughJavaxScript() throws Exception {
        Map<String, Object> input = new HashMap<>();
        input.put("a", 2);
        // Needs a script engine registered as "js"; with a = 2 the script gives 5, read through
        // Number since an engine may return a floating type.
        assertEquals(5, ((Number) BeanUtils.executeScript("js", input, "a * 2 + 1")).intValue());
        // An unknown language name ends in UtilException.
        assertThrows(UtilException.class, () -> BeanUtils.executeScript("nolang", null, "1"));
    }

    @Test
    public void variables() throws Exception {
        // Dotted names may hold digits and underscores; an empty segment or a ';' is rejected.
        assertTrue(BeanUtils.isVariable("a.b1._c"));
        assertFalse(BeanUtils.isVariable("a..b"));
        assertFalse(BeanUtils.isVariable("a;drop"));
        assertFalse(BeanUtils.isSimpleVariable("a.b"));
        // Properties come back in declaration order: name, age, address.
        assertEquals(Arrays.asList("name", "age", "address"),
                Arrays.asList(BeanUtils.getProperties(Customer.class, null).stream().map(PropertyInfo::getName).toArray()));
    }
}
