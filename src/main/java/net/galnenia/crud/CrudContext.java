package net.galnenia.crud;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.crud.view.UIManager;

/**
 * What the crud layer needs from the environment it runs in (such as a web request): the current
 * crud and action, request parameters and attributes, expression evaluation, beans and the UI
 * manager. Set once through CrudConfig.setContext.
 */
public interface CrudContext {
    /**
     * The crud the current request works on, or null.
     */
    Crud getCrud();

    /**
     * Push, pop and peek keep a stack of cruds next to getCrud; TreeCrud.createView compares
     * itself with getCrud, not with the top of this stack.
     */
    void pushCrud(Crud crud);

    Crud popCrud();

    Crud peekCrud();

    Class<? extends Crud> getCrudType();

    /**
     * The name of the crud method the current request calls.
     */
    String getAction();

    /**
     * The action of the page the current request came from, or null.
     */
    String getRefererAction();

    Object eval(String expr, Object value) throws Exception;

    BeanProvider getBeanProvider();

    UIManager getUIManager();

    void setAttribute(String key, Object value);

    <T> T getAttribute(String name);

    String getParameter(String name);

    /**
     * All values of a parameter sent more than once, where getParameter gives a single value.
     */
    String[] getParameterValues(String name);
}
