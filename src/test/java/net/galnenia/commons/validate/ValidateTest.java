package net.galnenia.commons.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.validate.annotation.LargerThan;
import net.galnenia.commons.validate.annotation.LessEqual;
import net.galnenia.commons.validate.annotation.MaxLen;
import net.galnenia.commons.validate.annotation.Pattern;
import net.galnenia.commons.validate.annotation.Require;
import net.galnenia.commons.validate.validator.MaxLenValidator;

/**
 * Bean validation through the annotation parser, @Require and bean validators, as page forms use it.
 */
class ValidateTest {

    public static class User {
        @Require
        @MaxLen(5)
        private String name;
        @Pattern("[0-9]{3}")
        private String code;
        private Integer age;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }

        @LargerThan("0")
        @LessEqual("150")
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }

        public String check() {
            return "admin".equals(name) ? "name taken" : null;
        }
    }

    public static class UserForm {
        private User entity;

        public User getEntity() { return entity; }
        public void setEntity(User entity) { this.entity = entity; }
    }

    private static User user(String name, String code, Integer age) {
        User user = new User();
        user.setName(name);
        user.setCode(code);
        user.setAge(age);
        return user;
    }

    private static ValidateException fail(Validation validation, Object bean, String property, String operation) {
        return assertThrows(ValidateException.class, () -> validation.validate(bean, property, operation));
    }

    @Test
    void emptyRequiredAndTooLongValuesGiveTheirMessages() throws Exception {
        Validation validation = new Validation(DefaultValidatorParser.INSTANCE);
        validation.addBeanValidator(User.class, new MethodBeanValidator(User.class.getMethod("check"), "save"));

        ValidateException ex = fail(validation, user("", null, null), null, "save");
        assertEquals("name", ex.getProperty());
        assertEquals("cyan.validation.require[name]", ex.getMessage());

        ex = fail(validation, user("abcdef", null, null), null, "save");
        assertEquals("cyan.validation.maxlen", ex.getKeyMessage().getKey());
        assertEquals("cyan.validation.maxlen[name, 5]", ex.getMessage());

        // an empty optional value skips its validators; the bean check runs only for its operation
        validation.validate(user("abc", "", 150), null, "save");
        validation.validate(user("admin", null, null), null, "load");
        assertEquals("name taken", fail(validation, user("admin", null, null), null, "save").getMessage());
    }

    @Test
    void patternRangesAndNestedPaths() throws Exception {
        Validation validation = new Validation(DefaultValidatorParser.INSTANCE);
        assertEquals("cyan.validation.pattern[code, [0-9]{3}]", fail(validation, user("a", "12a", null), null, null).getMessage());
        assertEquals("cyan.validation.largerthan[age, 0]", fail(validation, user("a", null, 0), null, null).getMessage());
        assertEquals("cyan.validation.lessequal[age, 150]", fail(validation, user("a", null, 151), null, null).getMessage());

        // a form reaches the properties of its entity, as a whole and by path
        UserForm form = new UserForm();
        form.setEntity(user("abcdef", "123", 1));
        assertEquals("entity.name", fail(validation, form, null, null).getProperty());
        assertEquals("entity.name", fail(validation, form, "entity.name", null).getProperty());
        validation.validate(form, "entity.code", null);
    }

    @Test
    void parserGivesValidatorsWithTheirBounds() throws Exception {
        List<PropertyValidator> validators = DefaultValidatorParser.INSTANCE.getValidators(User.class.getDeclaredField("name"));
        assertEquals(1, validators.size());
        assertEquals(5, ((MaxLenValidator) validators.get(0)).getValue());
        assertEquals("maxLen(5)", validators.get(0).toString());
    }
}
