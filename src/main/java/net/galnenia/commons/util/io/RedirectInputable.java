/*
 * An Inputable that also reports a URL string through getURL.
 */
package net.galnenia.commons.util.io;

import net.galnenia.commons.util.Inputable;

public interface RedirectInputable extends Inputable {
	String getURL();
}
