/*
 * Renders a Word XML template by copying its DOM into a new document and expanding each element
 * that has a "bind" attribute against a TemplateContext. The constructor stores the template as
 * UTF-8 bytes once, and each public process call parses them again, so every run walks an
 * unchanged tree. The recursive private process copies unbound elements and non-element nodes as
 * they are. A bound element is resolved to a value and is then dropped, repeated for each item,
 * handed to a registered element processor, or written as text. The finished document is
 * serialized, written to the context and flushed.
 */
package net.galnenia.proteus.report.word;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.proteus.TemplateContext;
import net.galnenia.proteus.TemplateProcessor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordTemplateProcessor implements TemplateProcessor {
	/**
	 * The template is kept as bytes rather than a DOM, so the source tree is never altered by a
	 * run.
	 */
	private byte[] templateBytes;

	public WordTemplateProcessor(Document document) throws Exception {
		templateBytes = XmlUtils.saveDocument(document, "UTF-8");
	}

	public void process(TemplateContext context) throws Exception {
		Document document = XmlUtils.createDocument(templateBytes);
		Document targetDocument = XmlUtils.createDocument();
		targetDocument.setXmlVersion(document.getXmlVersion());
		targetDocument.setXmlStandalone(document.getXmlStandalone());
		NodeList nodes = document.getChildNodes();
		int n = nodes.getLength();
		for (int i = 0; i < n; i++) {
			// The target document itself is the parent for top-level nodes.
			process(nodes.item(i), targetDocument, targetDocument, context);
		}
		byte[] bytes = XmlUtils.saveDocument(targetDocument, "UTF-8");
		context.write(new String(bytes, "UTF-8"));
		context.flush();
	}

	@SuppressWarnings("rawtypes")
	private void process(Node node, Node parentNode, Document targetDocument, TemplateContext context) throws Exception {
		Object value;
		if (node instanceof Element) {
			Element element = (Element) node;
			String bind = element.getAttribute("bind");
			if (!StringUtils.isEmpty(bind)) {
				// A bind ending in ".class" names a class; the 6 characters cut off are ".class".
				// Enum and AdvancedEnum classes yield their collection of constants, and any other
				// class is looked up as a bean.
				if (bind.endsWith(".class")) {
					Class c = BeanUtils.getClassForName(bind.substring(0, bind.length() - 6));
					if (c.isEnum() || AdvancedEnum.class.isAssignableFrom(c)) {
						value = CollectionUtils.getCollection(c);
					} else {
						value = context.getBean(c);
					}
				} else {
					// A numeric "#n" suffix reads the value before it as a table of n columns. For
					// example, "rows#3" gets "rows" and passes 3 to asTable. A non-numeric suffix
					// keeps bind whole, and "#0" is cut off but makes no table.
					int index = bind.lastIndexOf('#');
					int col = -1;
					if (index > 0) {
						try {
							col = Integer.parseInt(bind.substring(index + 1));
							bind = bind.substring(0, index);
						} catch (NumberFormatException e) {
						}
					}
					value = context.getValue(bind);
					if (col > 0) {
						value = CollectionUtils.asTable(value, col);
					}
				}
				
				String format = element.getAttribute("format");
				String lengthS = element.getAttribute("length");
				int length = 0;
				String pad = null;
				// When no length is given, pad stays null and no padding is done. When a length is
				// given without pad, pad defaults to "left".
				if (!StringUtils.isEmpty(lengthS)) {
					length = Integer.parseInt(lengthS);
					pad = element.getAttribute("pad");
					if (StringUtils.isEmpty(pad)) {
						pad = "left";
					}
				}
				// A null value drops the element unless a length is set. In that case it becomes
				// that many spaces.
				if (value == null) {
					if (length <= 0) {
						return;
					}
					value = StringUtils.repeat(' ', length);
				}
				// Boolean false drops the element with all its children, so a Boolean bind works
				// as a condition.
				if (value instanceof Boolean) {
					Boolean b = (Boolean) value;
					if (!b) {
						return;
					}
				}
				Class c = value.getClass();
				Iterator iterator = null;
				// char and byte arrays are kept out of iteration so they reach the text branch
				// whole.
				if (c != char[].class && c != byte[].class) {
					iterator = CollectionUtils.getIterator(value);
				}
				if (iterator == null) {
					// Other objects go to the element processor registered for their class. If
					// there is none, the object becomes the context object, and binds on the child
					// elements resolve against it.
					if (!DataConvert.isBaseType(value.getClass()) && c != char[].class && c != byte[].class && !(value instanceof BufferedImage)) {
						WordElementProcessor elementProcessor = WordReportUtils.getElementProcessor(context, value.getClass());
						if (elementProcessor == null) {
							context.pushObject(null, value, null);
							// A "w:empty" element is only a wrapper: its children go into the
							// current parent, and the element itself is not copied.
							if ("w:empty".equals(element.getNodeName())) {
								NodeList nodes = element.getChildNodes();
								int n = nodes.getLength();
								for (int i = 0; i < n; i++) {
									process(nodes.item(i), parentNode, targetDocument, context);
								}
							} else {
								Element target = targetDocument.createElement(element.getNodeName());
								XmlUtils.cloneAttributes(element, target);
								target.removeAttribute("bind");
								NodeList nodes = element.getChildNodes();
								int n = nodes.getLength();
								for (int i = 0; i < n; i++) {
									process(nodes.item(i), target, targetDocument, context);
								}
								parentNode.appendChild(target);
							}
							// This pop pairs with the push above, so the context stack stays
							// balanced.
							context.popObject();
						} else {
							elementProcessor.process(value, element, parentNode, targetDocument, context);
						}
					} else {
						String s;
						if (StringUtils.isEmpty(format)) {
							if (value instanceof char[]) {
								value = new String((char[]) value);
							}
							if (value instanceof byte[]) {
								value = DataConvert.toString(value);
							}
							if (value instanceof String) {
								s = (String) value;
							} else {
								// An image is encoded as PNG and written as Base64 text.
								if (value instanceof BufferedImage) {
									ByteArrayOutputStream out = new ByteArrayOutputStream();
									ImageIO.write((BufferedImage) value, "png", out);
									s = CommonUtils.byteArrayToBase64(out.toByteArray());
								} else {
									s = DataConvert.toString(value);
								}
							}
						} else {
							s = DataConvert.format(value, format);
						}
						// A string longer than length is not cut. Only pad "left" uses leftPad;
						// any other pad value uses rightPad.
						if (length > 0 && s.length() < length) {
							if ("left".equals(pad)) {
								s = StringUtils.leftPad(s, length);
							} else {
								s = StringUtils.rightPad(s, length);
							}
						}
						// A String value in a w:t element is split into lines. CRLF and CR become
						// LF first, then each line becomes its own w:t with a w:br between, so
						// "a\r\nb" gives w:t "a", w:br, w:t "b". split drops trailing empty lines.
						if (value instanceof String && "w:t".equals(element.getNodeName())) {
							String[] ss = s.replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
							boolean first = true;
							for (String s1 : ss) {
								if (first) {
									first = false;
								} else {
									Element br = targetDocument.createElement("w:br");
									parentNode.appendChild(br);
								}
								Element target = targetDocument.createElement(element.getNodeName());
								XmlUtils.cloneAttributes(element, target);
								target.removeAttribute("bind");
								target.appendChild(targetDocument.createTextNode(s1));
								parentNode.appendChild(target);
							}
						} else {
							Element target = targetDocument.createElement(element.getNodeName());
							XmlUtils.cloneAttributes(element, target);
							target.removeAttribute("bind");
							target.appendChild(targetDocument.createTextNode(s));
							parentNode.appendChild(target);
						}
					}
				} else {
					// An iterable value repeats the element once per item. Each item is pushed as
					// the context object, and index$ holds its zero-based position, so the third
					// item sees 2.
					int index = 0;
					while (iterator.hasNext()) {
						value = iterator.next();
						context.pushObject(null, value, null);
						context.setVariable("index$", index++);
						if ("w:empty".equals(element.getNodeName())) {
							NodeList nodes = element.getChildNodes();
							int n = nodes.getLength();
							for (int i = 0; i < n; i++) {
								process(nodes.item(i), parentNode, targetDocument, context);
							}
						} else {
							Element target = targetDocument.createElement(element.getNodeName());
							XmlUtils.cloneAttributes(element, target);
							target.removeAttribute("bind");
							NodeList nodes = element.getChildNodes();
							int n = nodes.getLength();
							for (int i = 0; i < n; i++) {
								process(nodes.item(i), target, targetDocument, context);
							}
							parentNode.appendChild(target);
						}
						
						context.popObject();
					}
				}
			} else {
				// An unbound element is copied with all its attributes, and its children are
				// processed into the copy.
				Element target = targetDocument.createElement(element.getNodeName());
				XmlUtils.cloneAttributes(element, target);
				parentNode.appendChild(target);
				NodeList nodes = element.getChildNodes();
				int n = nodes.getLength();
				for (int i = 0; i < n; i++) {
					process(nodes.item(i), target, targetDocument, context);
				}
			}
		} else {
			// Text, comments and other non-element nodes are cloned into the target document.
			if (node != null) {
				parentNode.appendChild(XmlUtils.clone(node, targetDocument));
			}
		}
	}

	/**
	 * Output by name is not supported; this always throws.
	 */
	public void process(TemplateContext context, String name) throws Exception {
		throw new UnsupportedOperationException("Method not implemented.");
	}
}
