/*
 * The five result kinds: page, file, script, object and comet.
 */
package net.galnenia.arachne;

public enum ResultType {

	page,
	file,
	script,
	object,
	comet;

}
