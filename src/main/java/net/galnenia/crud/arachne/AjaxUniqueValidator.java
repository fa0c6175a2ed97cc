/*
 * Makes the inherited unique-value validation usable as a FieldValidateDecorator AjaxValidator.
 */
package net.galnenia.crud.arachne;

import net.galnenia.arachne.FieldValidateDecorator;
import net.galnenia.crud.util.UniqueValidator;

public class AjaxUniqueValidator extends UniqueValidator implements FieldValidateDecorator.AjaxValidator{

}
