/*
 * Renders a chart component as HTML with an inline script that builds a client-side Cyan.Chart.
 * createHtml first wraps each Serie of the ChartView in a SerieInfo and stores the array on the
 * chart, then imports the chart widget script. It writes an optional wrapper tag, and a script
 * that creates the chart from the serialized chart object, attaches a load function, and schedules
 * init and render. When the page's current crud is not the view's crud, a separate client object
 * named id + "$crud" is emitted and used for loading; otherwise loading goes through the page
 * form.
 */
package net.galnenia.crud.arachne;

import java.util.Map;

import net.galnenia.arachne.ForwardContext;
import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.components.AbstractPageComponent;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.view.chart.ChartView;
import net.galnenia.crud.view.chart.Serie;
import net.galnenia.crud.view.chart.SerieInfo;

public class CrudChart extends AbstractPageComponent<ChartView>
{
    public String createHtml(String tag, Map<String, Object> attributes)
            throws Exception
    {
        ChartView view = getModel();
        Crud crud = view.getCrud();
        // The series must be set on the chart here, before the chart is serialized below, so that
        // the client receives the SerieInfo wrappers.
        int n = view.getSeries().size();
        SerieInfo[] series = new SerieInfo[n];
        for (int i = 0; i < n; i++) series[i] = new SerieInfo((Serie) view.getSeries().get(i));
        view.getChart().setSeries(series);
        ForwardContext context = RequestContext.getContext().getForwardContext();
        context.importJs(context.getJsPath() + "/widgets/chart.js");

        String id = StringUtils.toString(attributes.get("id"));
        // Without an id attribute, both the element id and the script variable are "chart".
        if (id == null) id = "chart";
        String crudVariable = null;
        StringBuilder buffer = new StringBuilder();
        // A null tag writes no wrapper element, only the script. Every attribute except id and
        // component:init is copied onto the tag as written.
        if (tag != null)
        {
            buffer.append("<").append(tag);
            buffer.append(" id=\"").append(HtmlUtils.escapeString(id)).append("\"");
            for (Map.Entry<String, Object> entry : attributes.entrySet())
            {
                String name = entry.getKey();
                if (!"id".equals(name) && !"component:init".equals(name))
                {
                    buffer.append(" ").append(name).append("=\"")
                            .append(DataConvert.toString(entry.getValue())).append("\"");
                }
            }
            buffer.append(">\n");
        }
        buffer.append("<script>\n");
        Crud contextCrud = CrudConfig.getContext().getCrud();
        // crudVariable is only set in this branch. When the page already holds the same crud it
        // stays null, and the ".crud=" line below then appends the text "null" through
        // StringBuilder.
        if (contextCrud == null || !contextCrud.equals(crud))
        {
            crudVariable = id + "$crud";
            buffer.append(PageClass.getClassInfo(crud.getClass()).getObjectScript(crud, crudVariable));
        }

        // The serializer writes into the same buffer, so the chart JSON lands exactly where
        // serialize is called, between "new Cyan.Chart(" and ")".
        JsonSerializer serializer = JsonUtils.getJsonSerializer(buffer, true);
        // For example, id "page.sales" gives index 4, so the script emits Cyan.requireObj("page")
        // and then "page.sales=new Cyan.Chart(...)". Id "sales", or an id starting with a dot
        // (index 0), takes the "var " branch instead.
        int index = id.lastIndexOf(".");
        if (index > 0)
            buffer.append("Cyan.requireObj(\"").append(id.substring(0, index)).append("\");\n");
        else
            buffer.append("var ");
        buffer.append(id).append("=new Cyan.Chart(");
        serializer.serialize(view.getChart());
        buffer.append(")").append(";\n");
        buffer.append(id).append(".crud=").append(crudVariable).append(";\n");
        // Before each load, the client load function sets viewName on the crud object, or on
        // Cyan.Arachne.form when crudVariable is null. It then calls loadAllWithView, re-renders
        // the chart if the result carries a view, and passes result.records to the callback.
        buffer.append(id).append(".load=").append("function(callback){\n");
        String viewName = view.getViewName();
        if (crudVariable != null)
            buffer.append(crudVariable);
        else
            buffer.append("Cyan.Arachne.form");
        buffer.append(".viewName=");
        if (viewName == null)
            buffer.append("null");
        else
            buffer.append("\"").append(viewName).append("\"");
        buffer.append(";\n");
        if (crudVariable != null)
            buffer.append(crudVariable).append(".");
        buffer.append("loadAllWithView({\nwait:false,check:false,callback:function(result){\n" +
                "if(result.view)   ").append(id).append(".reRender(result.view);\n").append("callback(result.records);\n}});\n};\n");
        // init and render run 500 ms after the script executes, not immediately.
        buffer.append("window.setTimeout(function(){\n");
        buffer.append(id).append(".").append("init(\"")
                .append(HtmlUtils.escapeString(id)).append("\");\n");
        buffer.append(id).append(".render();");
        buffer.append("\n},500);");
        buffer.append("\n</script>\n");
        if (tag != null) buffer.append("\n</").append(tag).append(">");
        return buffer.toString();
    }
}
