/*
 * The two selection modes, checkbox and radio; constant names are lowercase.
 */
package net.galnenia.arachne.components;

public enum CheckMode {

	checkbox, radio;

}
