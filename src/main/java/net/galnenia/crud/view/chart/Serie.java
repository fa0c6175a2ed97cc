package net.galnenia.crud.view.chart;

/**
 * A serie of a chart: the values of an expression over the records (the name), its title and its
 * chart type (line, bar, pie...; null for the chart's own type).
 */
public class Serie {

    private final String name;
    private final String title;
    private final String type;

    /**
     * The two-argument form leaves type null, so the serie is drawn with the chart's own type.
     */
    public Serie(String name, String title) {
        this(name, title, null);
    }

    public Serie(String name, String title, String type) {
        this.name = name;
        this.title = title;
        this.type = type;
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
