/*
 * Marker subtype of UI for the HTML renderers that HtmlUIManager registers.
 */
package net.galnenia.crud.view.html;

import net.galnenia.crud.view.UI;

public interface HtmlUI<C> extends UI<C> {

}
