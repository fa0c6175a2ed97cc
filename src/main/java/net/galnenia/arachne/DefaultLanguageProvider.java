package net.galnenia.arachne;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the language from the request's Accept-Language header; without the header it gives
 * null, so the default language is used.
 */
public class DefaultLanguageProvider implements LanguageProvider {

    public static final DefaultLanguageProvider INSTANCE = new DefaultLanguageProvider();

    @Override
    public String getLanguage(HttpServletRequest request) {
        // getLocale falls back to the server's default locale when the header is missing, so the
        // header is checked first to get null.
        if (request.getHeader("Accept-Language") == null)
            return null;
        Locale locale = request.getLocale();
        return locale == null ? null : locale.toString();
    }
}
