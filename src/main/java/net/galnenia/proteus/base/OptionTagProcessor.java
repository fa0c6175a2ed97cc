package net.galnenia.proteus.base;

import java.util.Iterator;
import java.util.Map;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.proteus.TemplateContext;

/**
 * Processor for an option tag. With "bind" (an expression) or "selectable" (a name for the
 * context's options provider) it writes one option per item in place of the tag; otherwise it
 * writes the tag itself. Options whose value matches the enclosing form field are selected.
 */
public class OptionTagProcessor extends TagProcessor {
    private static final String KEY = OptionsProvider.class.getName();

    private boolean replaced;

    public static void setOptionsProvider(TemplateContext context, OptionsProvider provider) {
        context.setExtra(KEY, provider);
    }

    @Override
    public boolean doStart() throws Exception {
        Object options = null;
        String expression = getExpression("bind");
        if (expression != null) {
            options = getBoundValue("bind");
            replaced = true;
            Object result = options == null ? null : transformValue(options, expression);
            if (result != null) {
                getContext().write(DataConvert.toString(result));
                return false;
            }
        } else if (getString("selectable") != null) {
            OptionsProvider provider = getContext().getExtra(KEY);
            options = provider == null ? null : provider.getOptions(getString("selectable"));
            replaced = true;
        }
        if (replaced) {
            writeOptions(options);
            return false;
        }
        String value = getString("value");
        if (value != null && !getTagInfo().containsKey("selected") && isSelected(value)) {
            getTagInfo().put("selected", null);
        }
        defaultDoStart();
        return true;
    }

    @Override
    public boolean doEnd() throws Exception {
        return replaced || super.doEnd();
    }

    private boolean isSelected(String value) {
        return getParent() instanceof AutoFieldTagProcessor && ((AutoFieldTagProcessor) getParent()).matches(value);
    }

    /**
     * A KeyValue gives value and text, a map entry key and value, anything else its value string
     * and display text.
     */
    private void writeOptions(Object options) throws Exception {
        Iterator<?> iterator = options == null ? null : CollectionUtils.getIterator(options);
        if (iterator == null) {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            String value;
            String text;
            if (item instanceof KeyValue) {
                value = ((KeyValue<?>) item).getKey();
                text = DataConvert.toString(((KeyValue<?>) item).getValue());
            } else if (item instanceof Map.Entry) {
                value = DataConvert.getValueString(((Map.Entry<?, ?>) item).getKey());
                text = DataConvert.toString(((Map.Entry<?, ?>) item).getValue());
            } else {
                value = DataConvert.getValueString(item);
                text = DataConvert.toString(item);
            }
            buffer.append("<option value=\"").append(HtmlUtils.escapeAttribute(value)).append('"');
            if (value != null && isSelected(value)) {
                buffer.append(" selected");
            }
            buffer.append('>').append(HtmlUtils.escapeTextAreaContent(text)).append("</option>\n");
        }
        getContext().write(buffer);
    }
}
