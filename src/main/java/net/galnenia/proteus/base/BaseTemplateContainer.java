package net.galnenia.proteus.base;

import net.galnenia.proteus.BaseTemplateParser;
import net.galnenia.proteus.TemplateContainer;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateLoader;
import net.galnenia.proteus.TemplateMaker;

/**
 * Template container for tag templates: every context gets, after the factories set up before,
 * the standard processors: script tags, option tags, form fields with a name, tags with a
 * "bind" attribute, and tags with a "segment" attribute.
 */
public class BaseTemplateContainer extends TemplateContainer {
    private static final TagProcessorFactory FACTORY = new TagProcessorFactory() {
        @Override
        public Class<? extends TagProcessor> getProcessor(TagInfo taginfo, BaseTemplateParser.Context context) {
            String tagName = taginfo.getTagName().toLowerCase();
            if ("script".equals(tagName)) {
                return ScriptTagProcessor.class;
            }
            if ("option".equals(tagName)) {
                return OptionTagProcessor.class;
            }
            if (("input".equals(tagName) || "select".equals(tagName) || "textarea".equals(tagName))
                    && taginfo.getAttributeInfo("name") != null) {
                return AutoFieldTagProcessor.class;
            }
            if (taginfo.getAttributeInfo("bind") != null) {
                return AutoLogicTagProcessor.class;
            }
            if (taginfo.getAttributeInfo("segment") != null) {
                return BaseTagProcessor.class;
            }
            return null;
        }
    };

    public BaseTemplateContainer(TemplateLoader loader, TemplateMaker maker) {
        super(loader, maker);
    }

    @Override
    protected void initContext(TemplateContext context) throws Exception {
        TagContext.getTagContext(context).addFactory(FACTORY);
    }
}
