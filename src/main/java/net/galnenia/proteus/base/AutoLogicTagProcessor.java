package net.galnenia.proteus.base;

import java.util.Iterator;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.TypeValue;

/**
 * Processor for a tag with a "bind" attribute (an expression, with or without ${}). A value the
 * value transformers turn into HTML is written before the tag. Otherwise null or false leaves the
 * tag out, true writes it once, a simple value becomes its escaped text body, a collection, array
 * or map repeats the tag for each item (the item is the scope object and index$ its position),
 * and any other object is the scope object of the body. The other attributes are worked out
 * again inside the scope object.
 */
public class AutoLogicTagProcessor extends TagProcessor {
    private boolean started;
    private boolean skip;
    private boolean pushed;
    private Iterator<?> iterator;
    private int index;

    @Override
    public boolean doStart() throws Exception {
        // doStart can run again while items remain, so the bind value is worked out only on the
        // first call.
        if (!started) {
            started = true;
            String expression = getExpression("bind");
            Object value = getBoundValue("bind");
            removeAttribute("bind");
            if (value != null) {
                Object html = transformValue(value, expression);
                // A transformed value is written before the tag, and the tag still runs with its
                // body.
                if (html != null) {
                    getContext().write(DataConvert.toString(html));
                    defaultDoStart();
                    return true;
                }
            }
            if (value == null || Boolean.FALSE.equals(value)) {
                skip = true;
                // skip makes doEnd return at once without super.doEnd, so nothing of the tag is
                // written.
                return false;
            }
            if (Boolean.TRUE.equals(value)) {
                defaultDoStart();
                return true;
            }
            // char[] counts as text here, so it is not repeated like other arrays.
            if (value instanceof CharSequence || value instanceof char[] || DataConvert.isBaseType(value)) {
                defaultDoStart();
                getContext().write(HtmlUtils.escapeTextAreaContent(DataConvert.toString(value)));
                return false;
            }
            iterator = CollectionUtils.getIterator(value);
            if (iterator == null) {
                // A single object is pushed under the bind expression, while collection items are
                // pushed with a null name.
                getContext().pushObject(expression, new TypeValue(value));
                pushed = true;
                evaluate();
                defaultDoStart();
                return true;
            }
        }
        if (iterator != null) {
            if (!iterator.hasNext()) {
                // Reached for an empty collection, so the tag is left out.
                skip = true;
                return false;
            }
            getContext().pushObject(null, new TypeValue(iterator.next()));
            // index$ counts from 0 and is set before evaluate, so attributes can use it.
            getContext().setVariable("index$", index++);
            pushed = true;
            evaluate();
        }
        defaultDoStart();
        return true;
    }

    @Override
    public boolean doEnd() throws Exception {
        if (skip) {
            return true;
        }
        super.doEnd();
        // Each item is popped here before the next doStart pushes another, so pushes never pile
        // up.
        if (pushed) {
            getContext().popObject();
            pushed = false;
        }
        // Returning false asks for another pass while items remain.
        return iterator == null || !iterator.hasNext();
    }

    /**
     * Sets the CSS display of the tag, e.g. "none" to hide it.
     */
    public void setDisplay(String display) {
        String style = getString("style");
        // A blank style is dropped and a missing ';' is added. For example, "color:red" becomes
        // "color:red;display:none". An earlier display stays in the text, but the later one wins
        // in CSS.
        style = style == null || style.trim().isEmpty() ? "" : style.trim();
        if (!style.isEmpty() && !style.endsWith(";")) {
            style += ";";
        }
        getTagInfo().put("style", style + "display:" + display);
    }
}
