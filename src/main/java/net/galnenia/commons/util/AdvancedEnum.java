package net.galnenia.commons.util;

/**
 * Marks a class whose instances are used like enum constants but are not Java enums (for example
 * rows of a table). Such types are stored and converted by their value type, and their instances
 * come from an EnumValuesProvider.
 */
public interface AdvancedEnum {
}
