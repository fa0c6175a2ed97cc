package demo;

import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.arachne.HttpMethod;
import net.galnenia.arachne.ValidateType;
import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.RequestBody;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.commons.validate.annotation.MaxLen;
import net.galnenia.commons.validate.annotation.Require;

/**
 * A form: its fields are bound from the query string, a posted form, a JSON body or an XML body;
 * the validation annotations are checked before save runs, and an empty required field answers
 * with a page error naming that field. /demo/Person.do shows the form page person.ptl.
 */
@Service
@Forward(name = "form", page = "/person.ptl")
public class Person {

    /**
     * These checks run only for services with server validation, such as save. show skips them.
     */
    @Require
    @MaxLen(20)
    private String name;
    /**
     * An int, so it stays 0 when age is not given.
     */
    private int age;
    /**
     * Stays null unless the request gives tags.
     */
    private String[] tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    @Service
    public String init() {
        return "form";
    }

    /** The bound form, without validation. */
    @Service(method = HttpMethod.all)
    @ObjectResult
    public Map<String, Object> show() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", name);
        result.put("age", age);
        result.put("tags", tags);
        return result;
    }

    /** Checks the form on the server first. */
    @Service(method = HttpMethod.post, validateType = ValidateType.server)
    @ObjectResult
    public String save() {
        // Reached only after name has passed @Require and @MaxLen(20).
        return "saved " + name + " (" + age + ")";
    }

    /** A required parameter: checked whatever the validate type. */
    @Service
    @ObjectResult
    public String greet(@Require String who) {
        return "hello " + who;
    }

    /** The whole JSON or XML body bound to one parameter. */
    @Service(method = HttpMethod.post)
    @ObjectResult
    public Greeting reply(@RequestBody Greeting greeting) {
        // A new Greeting is built, so its text follows the new to: to "ann" gives to "ann!" and
        // text "hello ann!". A body without to gives "null!".
        return new Greeting(greeting.getTo() + "!");
    }
}
