package net.galnenia.crud.view.components;

import net.galnenia.crud.view.PropertyUtils;

/**
 * A button that opens a menu: the menu given here (items, or a Cell giving them for the model), or
 * else the one named by the menu id (an expression on the crud, or a menu of the page).
 */
public class CMenuButton extends AbstractComponent<CMenuButton> {

    private final String menuId;
    private final Object menu;

    /**
     * Either argument may be null. When a menu is given it is used, and the menu id only when it
     * is not.
     */
    public CMenuButton(String menuId, Object menu) {
        this.menuId = menuId;
        this.menu = menu;
    }

    public String getMenuId() {
        return menuId;
    }

    public Object getMenu() {
        return menu;
    }

    /**
     * The css class for the model.
     */
    public String getClass(Object model) throws Exception {
        // The class comes from the component's properties for the model.
        return PropertyUtils.getClass(this, model);
    }
}
