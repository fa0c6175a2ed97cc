package demo;

import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.arachne.HtmlPage;
import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.Json;
import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.PlainText;
import net.galnenia.arachne.annotation.Redirect;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.arachne.annotation.Xml;

/**
 * The kinds of result a page method gives: a forward to a template (by forward name or by path),
 * plain text, an object as JSON, JSON, XML, a redirect and a script. The request parameter "name"
 * is bound to the page before the method runs.
 */
@Service
@Forward(name = "ok", page = "/hello.ptl")
public class Hello {

    /**
     * Bound from the request parameter "name" before a service method runs. It stays null when the
     * parameter is not given.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** /demo/Hello.do: the forward "ok", rendered from hello.ptl. */
    @Service
    public String init() {
        return "ok";
    }

    /** /demo/Hello!page.do: a forward by path to an .html template. */
    @Service
    public String page() {
        // The result is a template path rather than a forward name such as "ok".
        return "/hello.html";
    }

    /** /demo/Hello!text.do?name=x */
    @Service
    @PlainText
    public String text() {
        // Without the parameter name the text is "hi null".
        return "hi " + name;
    }

    /** /demo/Hello!sum.do?a=1&amp;b=2: the parameters are bound by name. */
    @Service
    @ObjectResult
    public Map<String, Integer> sum(int a, int b) {
        Map<String, Integer> result = new LinkedHashMap<>();
        // Plain int addition, so a=2147483647&b=1 wraps to -2147483648.
        result.put("sum", a + b);
        return result;
    }

    @Service
    @Json
    public Greeting json() {
        // text is "hello " followed by the bound name.
        return new Greeting(name);
    }

    @Service
    @Xml
    public Greeting xml() {
        return new Greeting(name);
    }

    /** Redirects to the plain text of the same name. */
    @Service
    @Redirect
    public String go() {
        // Redirects to this page's text service: name=x gives /demo/Hello!text.do?name=x.
        return "/demo/Hello!text.do?name=" + name;
    }

    /** A void method answers with a script for the page that called it. */
    @Service
    public void js() {
        HtmlPage.getPage().alert0("hello " + name);
    }
}
