/*
 * Contract for loaders that read XML configuration and then create an InjectPoint.
 */
package net.galnenia.nest.xml;

import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.nest.InjectPoint;

public interface InjectPointLoader extends XmlLoader.XmlConfiguable,ObjectFactory<InjectPoint> {

}
