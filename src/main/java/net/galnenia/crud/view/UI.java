package net.galnenia.crud.view;

/**
 * Shows one kind of component (or value) for a model, e.g. as HTML. The type argument C is the
 * component type.
 */
public interface UI<C> {

    /**
     * @param component  the component shown
     * @param model      the object the component reads its values from (a record, a node, the crud)
     * @param expression the prefix of the field names, or null
     * @param manager    the manager that found this UI
     */
    Object display(C component, Object model, String expression, UIManager manager) throws Exception;
}
