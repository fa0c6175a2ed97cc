package net.galnenia.arachne.urlrewrite;

import net.galnenia.commons.util.StringUtils;

/**
 * A rewrite rule whose "from" is a plain path where "*" stands for any text, e.g. "/old/*.html";
 * the target may use the same items as a RegUrlRewriter ("$u(2)", "$p(id)"...).
 */
public class SimpleUrlRewriter extends RegUrlRewriter {

    public SimpleUrlRewriter(String from, String to, RewriteType type) {
        // Escapes the path as a regex, then turns each escaped "*" back into ".*", which also
        // matches "/".
        super(StringUtils.pattern(from).replace("\\*", ".*"), to, false, type, null);
    }
}
