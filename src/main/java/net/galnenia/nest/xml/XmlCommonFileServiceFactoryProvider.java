/*
 * Builds a CommonFileServiceFactory from a bean element when the requested class is
 * CommonFileService, and returns null for any other class. Each group child becomes a conditional
 * group if it has a condition element or a start/end date range; a group yielding no condition is
 * skipped with its contents. A default group with a null condition is then built from the
 * element's own path and service children and added last. loadGroup fills each group with path
 * items, each carrying optional arguments and a weight or async flag, and with nested service
 * objects.
 */
package net.galnenia.nest.xml;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.file.CommonFileCondition;
import net.galnenia.commons.file.CommonFileService;
import net.galnenia.commons.file.DateCommonFileCondition;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.CommonFileServiceFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlCommonFileServiceFactoryProvider implements XmlBeanFactoryProvider {

    /**
     * Adds every path child, then every service child, of element to group; a path's text is its
     * path attribute or, when that is empty, the element content, and is trimmed either way.
     */
    private void loadGroup(CommonFileServiceFactory.Group group, Element element, XmlInjectLoader loader) throws Exception {
        NodeList nodes = XmlUtils.getChildElements(element, "path");
        int n = nodes.getLength();
        for (int i = 0; i < n; i++) {
            Element pathElement = (Element) nodes.item(i);
            String path = pathElement.getAttribute("path");
            if (StringUtils.isEmpty(path)) {
                path = XmlUtils.getElementValue(pathElement);
            }
            path = path.trim();
            // args stays null only when the path element has no attributes and no child elements.
            Map<String, Object> args = null;

            NamedNodeMap attributes = pathElement.getAttributes();
            int m = attributes.getLength();
            for (int j = 0; j < m; j++) {
                Attr attr = (Attr) attributes.item(j);
                // The map is created on the first attribute even when that attribute is path
                // itself, so a path element carrying only a path attribute still gets an empty map
                // rather than null.
                if (args == null) {
                    args = new HashMap<>();
                }
                String attrName = attr.getName();
                if (!"path".equals(attrName)) {
                    // Every attribute other than path is trimmed and converted to String by the
                    // XML loader, keyed by attribute name.
                    args.put(attrName, loader.getXmlLoader().convertValue(String.class, attr.getValue().trim()));
                }
            }

            NodeList childNodes = pathElement.getChildNodes();
            m = childNodes.getLength();
            for (int j = 0; j < m; j++) {
                Node item = childNodes.item(j);
                if (item instanceof Element) {
                    Element childElement = (Element) item;
                    // Child elements are added as arguments keyed by tag name; args is created
                    // here if no attribute created it.
                    if (args == null) {
                        args = new HashMap<>();
                    }
                    // Children are read after attributes, so a child whose tag matches an
                    // attribute name overwrites that attribute's entry.
                    args.put(childElement.getTagName(), loader.loadObject(childElement, null, false));
                }
            }
            boolean async = "true".equals(pathElement.getAttribute("async"));

            // Async paths are added without a weight; the weight attribute is read only for
            // synchronous paths.
            if (async) {
                group.addAsyncItem(path, args);
            } else {
                String weightS = pathElement.getAttribute("weight");
                float weight = 1;
                // Weight defaults to 1, e.g. weight="2.5" gives 2.5, while weight="abc" or no
                // attribute gives 1.
                if (!StringUtils.isEmpty(weightS)) {
                    try {
                        weight = Float.parseFloat(weightS);
                    } catch (NumberFormatException e) {
                        // keep the default weight
                    }
                }
                group.addItem(path, args, weight);
            }

        }
        nodes = XmlUtils.getChildElements(element, "service");
        n = nodes.getLength();
        for (int i = 0; i < n; i++) {
            Element serviceElement = (Element) nodes.item(i);
            boolean async = "true".equals(serviceElement.getAttribute("async"));

            // Each service element is loaded as a CommonFileService, and its async flag picks
            // which of the group's lists it joins.
            CommonFileService service = (CommonFileService) loader.loadObject(serviceElement, CommonFileService.class, false);
            if (async) {
                group.addAsyncService(service);
            } else {
                group.addService(service);
            }
        }
    }

    @Override
    public BeanFactory getFactory(Class clazz, String name, Element element, BeanContainer container, XmlInjectLoader loader) throws Exception {
        if (clazz == CommonFileService.class) {
            CommonFileServiceFactory factory = new CommonFileServiceFactory();

            NodeList groupNodes = XmlUtils.getChildElements(element, "group");
            int n = groupNodes.getLength();
            for (int i = 0; i < n; i++) {
                Element groupElement = (Element) groupNodes.item(i);
                CommonFileCondition condition = null;

                // An explicit condition element takes precedence; the start, end and format
                // attributes are read only when it is absent.
                Element conditionElement = XmlUtils.getChildElement(groupElement, "condition");
                if (conditionElement != null) {
                    condition = (CommonFileCondition) loader.loadObject(conditionElement, CommonFileCondition.class, false);
                } else {
                    String startS = groupElement.getAttribute("start");
                    String endS = groupElement.getAttribute("end");
                    String format = groupElement.getAttribute("format");
                    Date start = null, end = null;
                    if (!StringUtils.isEmpty(startS)) {
                        start = DateUtils.toDate(startS);
                    }
                    if (start != null) {
                        start = DateUtils.truncate(start);
                    }
                    if (!StringUtils.isEmpty(endS)) {
                        end = DateUtils.toDate(endS);
                    }
                    // start is truncated as read, while end is first advanced one day with addDate
                    // and then truncated, so the end bound lies a day after the given end date.
                    if (end != null) {
                        end = DateUtils.truncate(DateUtils.addDate(end, 1));
                    }

                    // One bound is enough for a date condition; with neither bound the condition
                    // stays null and the group is skipped below.
                    if (start != null || end != null) {
                        condition = new DateCommonFileCondition(start, end, format);
                    }
                }
                if (condition != null) {
                    CommonFileServiceFactory.Group group = new CommonFileServiceFactory.Group(condition);
                    loadGroup(group, groupElement, loader);
                    factory.addGroup(group);
                }
            }
            // The default group is added after all conditional groups.
            CommonFileServiceFactory.Group defaultGroup = new CommonFileServiceFactory.Group(null);
            loadGroup(defaultGroup, element, loader);
            factory.addGroup(defaultGroup);

            // readOnly is on only for the exact value "true", while writeSuccessOnAll is on unless
            // the value is exactly "false", so a missing value leaves it on.
            factory.setReadOnly("true".equals(XmlUtils.getElementValue(element, "readOnly")));
            factory.setWriteSuccessOnAll(!"false".equals(XmlUtils.getElementValue(element, "writeSuccessOnAll")));

            return factory;
        }
        return null;
    }
}
