package net.galnenia.commons.util.bean;

import net.galnenia.commons.util.AdvancedEnum;

/**
 * Creates the EnumValuesProvider of an AdvancedEnum type; null means this factory does not
 * handle the type. Registered with DataConvert.addEnumValuesProviderFactory.
 */
public interface EnumValuesProviderFactory {

    <E extends AdvancedEnum> EnumValuesProvider<E> create(Class<E> enumType);
}
