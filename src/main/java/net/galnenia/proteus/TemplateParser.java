/*
 * Parses template text from a reader into a Template, given a context and loader.
 */
package net.galnenia.proteus;

import java.io.IOException;
import java.io.Reader;

public interface TemplateParser {
    Template parse(Reader reader,TemplateContext context,TemplateLoader loader) throws IOException,TemplateException;
}
