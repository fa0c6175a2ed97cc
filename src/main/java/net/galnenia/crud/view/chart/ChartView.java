package net.galnenia.crud.view.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.language.Language;
import net.galnenia.crud.Crud;
import net.galnenia.crud.view.ClientCrudView;
import net.galnenia.crud.view.CrudView;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.GetClientView;
import net.galnenia.crud.view.RecordDisplayView;

/**
 * Shows the records of a crud as a chart: each record is a point whose category (the x axis) and
 * serie values are read by their expressions. The chart, with its series, is also sent to the page
 * whenever the records are loaded, so the page draws it again.
 */
public class ChartView<R> extends CrudView<ChartView<R>> implements RecordDisplayView<R>, GetClientView {

    private final Chart chart;
    private final List<Serie> series = new ArrayList<Serie>();

    /**
     * @param category the expression of a record's category, also its key in the points
     */
    public ChartView(Crud crud, String category) {
        this(crud, null, category);
    }

    public ChartView(Crud crud, String viewName, String category) {
        super(crud, viewName);
        this.chart = new Chart(category);
    }

    public Chart getChart() {
        return chart;
    }

    public List<Serie> getSeries() {
        return series;
    }

    public void addSerie(Serie serie) {
        series.add(serie);
    }

    /**
     * The point of a record: its category and the value of each serie, by their expressions.
     */
    @Override
    public Object display(R record) throws Exception {
        Map<String, Object> point = new LinkedHashMap<String, Object>();
        // The category expression is also its key. Example: category "month" gives a point
        // {"month": value read from record.month}.
        point.put(chart.getCategory(), CrudViewUtils.eval(chart.getCategory(), record));
        for (Serie serie : series) {
            // Each serie's name is both its key and the expression read from the record. A serie
            // named like the category replaces the category's value in the point.
            point.put(serie.getName(), CrudViewUtils.eval(serie.getName(), record));
        }
        return point;
    }

    @Override
    public ClientCrudView getCrudView() {
        // The series are rebuilt on each call, so series added after the chart was built still
        // reach the page.
        SerieInfo[] infos = new SerieInfo[series.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new SerieInfo(series.get(i));
        }
        // The same Chart object is changed and returned every time.
        chart.setSeries(infos);
        return chart;
    }

    /**
     * The settings the page draws the chart with.
     */
    public static class Chart implements ClientCrudView {

        private final String category;
        private String type;
        private String title;
        private SerieInfo[] series;

        public Chart(String category) {
            this.category = category;
        }

        /**
         * The key of the category in the points.
         */
        public String getCategory() {
            return category;
        }

        /**
         * The chart type (line, bar, pie...).
         */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * The title as a word of the current language.
         */
        public String getTitle() {
            // The stored title is passed as its own fallback word. An unset title stays null.
            return title == null ? null : Language.getLanguage().getWord(title, title);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public SerieInfo[] getSeries() {
            return series;
        }

        public void setSeries(SerieInfo[] series) {
            this.series = series;
        }
    }
}
