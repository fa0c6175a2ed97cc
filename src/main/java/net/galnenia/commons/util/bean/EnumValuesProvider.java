package net.galnenia.commons.util.bean;

import java.util.List;

import net.galnenia.commons.util.AdvancedEnum;

/**
 * Supplies the instances of an AdvancedEnum type, whose values are not fixed at compile time
 * (for example rows of a table).
 */
public interface EnumValuesProvider<E extends AdvancedEnum> {

    /**
     * All instances of the type; this throws when loading them fails.
     */
    List<E> getEnumObjects() throws Exception;

    /**
     * The instance whose value is the given value.
     */
    E getEnumObject(Object value) throws Exception;

    /**
     * The instance whose value has the given text form.
     */
    E valueOf(String s) throws Exception;
}
