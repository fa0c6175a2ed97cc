package net.galnenia.crud.view.chart;

import net.galnenia.commons.util.language.Language;

/**
 * A serie as the page receives it, its title a word of the current language.
 */
public class SerieInfo {

    private final String name;
    private final String title;
    private final String type;

    public SerieInfo(Serie serie) {
        this.name = serie.getName();
        String title = serie.getTitle();
        // The title itself is the fallback when the language has no word for it. A null title
        // stays null and is never looked up.
        this.title = title == null ? null : Language.getLanguage().getWord(title, title);
        this.type = serie.getType();
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
