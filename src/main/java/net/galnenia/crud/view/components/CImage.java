package net.galnenia.crud.view.components;

/**
 * An image whose source is the icon property, with an optional action, and a link (href, target,
 * prompt) around it.
 */
public class CImage extends AbstractComponent<CImage> {

    /**
     * Href and target are returned as evaluated, without translation. Only the prompt goes through
     * the language.
     */
    public Object getHref(Object model) throws Exception {
        return getProperty(model, "href");
    }

    public Object getTarget(Object model) throws Exception {
        return getProperty(model, "target");
    }

    /**
     * The tip text, a word of the current language.
     */
    public Object getPrompt(Object model) throws Exception {
        return getPropertyWithLanguage(model, "prompt");
    }
}
