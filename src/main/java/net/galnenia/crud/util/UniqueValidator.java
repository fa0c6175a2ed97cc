package net.galnenia.crud.util;

import net.galnenia.commons.util.Message;
import net.galnenia.commons.validate.PropertyValidator;
import net.galnenia.commons.validate.Validation;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudContext;
import net.galnenia.crud.CrudException;
import net.galnenia.crud.EntityCrud;

/**
 * Checks a property marked Unique: the entity of the current entity crud passes when no other
 * stored entity (not marked deleted) has the same value. An empty value always passes.
 */
public class UniqueValidator extends PropertyValidator {
    public static final String MESSAGE = "cyan.validation.unique";

    @Override
    protected boolean validate(Object value, Object bean) throws Exception {
        // Only null and the empty string pass early; a value of blanks is still checked.
        if (value == null || "".equals(value)) {
            return true;
        }
        CrudContext context = CrudConfig.getContext();
        Crud crud = context == null ? null : context.getCrud();
        // The bean must be the very entity object the crud holds, not an equal copy; any other use
        // throws instead of failing validation.
        if (!(crud instanceof EntityCrud) || ((EntityCrud) crud).getEntity() != bean) {
            throw new CrudException("unique property " + property + " can only be checked on the entity of an entity crud");
        }
        return ((EntityCrud) crud).isUnique(property);
    }

    @Override
    protected Object getMessage(Object value, Object bean, String property, String prefix, Validation validation) throws Exception {
        // The message carries the property's show name.
        return new Message(MESSAGE, validation.getShowName(property, this.property, bean));
    }
}
