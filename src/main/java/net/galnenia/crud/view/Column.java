package net.galnenia.crud.view;

import net.galnenia.commons.util.language.Language;

/**
 * A column of a table view (or a field of a panel), with its title.
 */
public abstract class Column {

    /**
     * The untranslated title, which is also the word looked up.
     */
    final String title;

    protected Column(String title) {
        this.title = title;
    }

    /**
     * The title as a word of the current language.
     */
    public String getTitle() {
        // The title is also the default, so a word the language lacks is shown as given.
        return title == null ? null : Language.getLanguage().getWord(title, title);
    }
}
