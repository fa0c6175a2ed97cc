/*
 * Tests the web-service code generators. The first test starts ShopServer and has WsdlToJava read
 * its WSDL and save Java sources. It stops the server, checks the text for expected declarations,
 * and compiles every source with the system Java compiler against the test class path. The second
 * test parses an inline schema with XsdParser and checks the classes XsdToJava makes from it,
 * including their generated names.
 */
package net.galnenia.nest.ws.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import net.galnenia.nest.ws.ShopServer;
import net.galnenia.nest.ws.xsd.XsdParser;
import net.galnenia.nest.ws.xsd.XsdToJava;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WSDL to Java: the sources generated from the WSDL that ShopServer serves compile.
 */
class WsdlToJavaTest {

    @Test
    void generatedSourcesCompile(@TempDir Path dir) throws Exception {
        ShopServer server = new ShopServer();
        // The server is stopped in finally even if generation fails. Only the saved sources are
        // needed afterwards.
        try {
            WsdlToJava wsdlToJava = new WsdlToJava();
            wsdlToJava.generate(server.getUrl() + "?wsdl");
            wsdlToJava.save(dir.resolve("src").toString());
        } finally {
            server.stop();
        }

        List<String> sources;
        // Files.walk holds directory handles open, so its stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(dir.resolve("src"))) {
            sources = files.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        // The joined text serves only the contains checks and, when one fails, the failure
        // message.
        String all = sources.stream().map(f -> {
            try {
                return new String(Files.readAllBytes(Path.of(f)), StandardCharsets.UTF_8);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }).collect(Collectors.joining("\n"));
        // the port type with its operation and header fields, and the complex types of its argument and result
        assertTrue(all.contains("public abstract class ShopService"), all);
        assertTrue(all.contains("public abstract Receipt place(Order order, String customer);"), all);
        assertTrue(all.contains("private String trace;"), all);
        assertTrue(all.contains("class Order"), all);
        assertTrue(all.contains("class Receipt"), all);

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Collects the compiler's diagnostics, so a failure shows them along with the sources.
        StringWriter errors = new StringWriter();
        // Classes go to a separate folder, and the test class path lets the generated code resolve
        // the project's own types.
        List<String> options = List.of("-d", dir.resolve("classes").toString(), "-cp", System.getProperty("java.class.path"));
        // call returns true only if every source compiled without error.
        boolean ok = compiler.getTask(errors, null, null, options, null,
                compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8).getJavaFileObjectsFromStrings(sources)).call();
        assertTrue(ok, errors + "\n" + all);
    }

    @Test
    void selfReferringAndNestedAnonymousTypes() throws Exception {
        // node refers to itself through next. box has an anonymous type, which holds a second
        // anonymous type, lid.
        String xsd = "<types xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:schema targetNamespace='http://t.example.net/' xmlns:t='http://t.example.net/'><xs:complexType name='node'><xs:sequence>"
                + "<xs:element name='next' type='t:node'/>"
                + "<xs:element name='box'><xs:complexType><xs:sequence><xs:element name='size' type='xs:int'/>"
                + "<xs:element name='lid'><xs:complexType><xs:sequence><xs:element name='color' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:schema></types>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets the parser resolve the xs: and t: prefixes.
        factory.setNamespaceAware(true);
        XsdParser parser = new XsdParser();
        parser.parseSchemas(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        XsdToJava xsdToJava = new XsdToJava();
        // The inline text has one schema, so the first is the only one.
        xsdToJava.generateClasses(parser.getSchemas().getSchemas().get(0));

        // Each class becomes "name:field=type,..." so that one equality checks names, field order
        // and types together.
        List<String> classes = xsdToJava.getToJava().getClassObjs().stream().map(c -> c.getName() + ":"
                + c.getFields().stream().map(f -> f.getName() + "=" + f.getType()).collect(Collectors.joining(","))).collect(Collectors.toList());
        // The anonymous types are named in the order they are met: box gives Data1, the nested lid
        // gives Data2. next stays node, and xs:int and xs:string map to Integer and String.
        assertEquals(List.of("node:next=node,box=Data1", "Data1:size=Integer,lid=Data2", "Data2:color=String"), classes);
    }
}
