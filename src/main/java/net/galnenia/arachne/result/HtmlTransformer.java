/*
 * Contract for turning one Inputable into a transformed one.
 */
package net.galnenia.arachne.result;

import net.galnenia.commons.util.Inputable;

public interface HtmlTransformer {

    Inputable transform(Inputable in) throws Exception;
}
