/*
 * Renders a CMenuButton as a button element and attaches its menu. When the component holds a
 * menu, it is written either into the menu attribute as JSON or as a script that sets a window
 * global named by the menu id. When it holds no menu, the menu id is evaluated against the current
 * crud and the result goes to the configured decorator.
 */
package net.galnenia.crud.view.html;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CMenuButton;

public class MenuButtonHtmlUI  extends AbstractComponentHtmlUI<CMenuButton>{


	/**
	 * HTML组件装饰器配置属性。<br>
	 * 这种装饰器可以动态控制组件和修改组件结构。<br>
	 * 在渲染运行组件时，如果配置了这个属性，<br>
	 * 就会调用组件的处理器定制组件。<br>
	 */
	public static final String HTMLCOMPONENTDECORATOR= HtmlComponentDecorator.class.getName();

	@Override
	public Object display(CMenuButton component, Object obj, String expression, UIManager uiManager) throws Exception {
		Map<String,String> properties = HtmlUIUtils.getProperties(component, obj, ButtonHtmlUI.EXCLUSIONS);
		// Property lookup can yield null, so an empty map is made before type and menu are forced
		// in.
		if (properties==null) {
			properties = new HashMap<String,String>();
		}

		String menuId = component.getMenuId();
		properties.put("type", "button");

		properties.put("menu", menuId);

		Object action = component.getAction(obj);
		if (action!=null) {
			properties.put("onclick", HtmlUIUtils.getAction(action));
		}

		Object icon = component.getIcon(obj);
		if (icon instanceof String){
			properties.put("icon", (String) icon);
		}

		StringBuilder buffer = new StringBuilder();

		Object menu = component.getMenu();
		//如果没有设置菜单，按菜单ID表达式从当前crud中取值
		if (menu == null){
			HtmlComponentDecorator decorator = getDecorator();
			// The lookup runs only when there is a decorator and the menu id reads as a variable;
			// otherwise the button carries just the raw id.
			if (decorator!=null && BeanUtils.isVariable(menuId)){
				menu = BeanUtils.getExpressionTypeValue(menuId, CrudConfig.getContext().getCrud(), true).getValue();
				if (menu!=null){
					decorator.decorateMenu("button",menuId,menu,properties);
				}
			}
		}else {
			//动态取值
			menu = CrudViewUtils.getValue(menu, obj);

			//菜单为空，隐藏
			if (menu==null || ((menu instanceof Collection) && ((Collection)menu).isEmpty())){
				// The placeholder span keeps the component's class, so the button still occupies
				// its styled slot while hidden.
				return "<span class='" + component.getClass(obj) + " cyan_menu_hidden'></span>";
			}

			// Without an id, the serialized menu goes into the menu attribute itself, and onclick
			// is replaced by the menu opener, overriding any action set above.
			if (StringUtils.isEmpty(menuId)) {
				String s = new JsonSerializer().setGenerateToStringAndValueOf(true).serialize(menu).toString();
				properties.put("menu", s);
				properties.put("onclick", "Cyan.Menu.showButtonMenu(this)");
			}else {
				// The script is already in the buffer when createHtml writes the button, so it is
				// emitted ahead of the button tag.
				buffer.append("<script>\n");
				buffer.append("window[\"").append(menuId).append("\"]=");
				new JsonSerializer(buffer).setGenerateToStringAndValueOf(true).serialize(menu);
				buffer.append("</script>\n");
			}
		}

		return HtmlUIUtils.createHtml( "button" , properties, buffer )
				.append(HtmlUtils.escapeHtml(component.getText(obj)))
				.append("</button>").toString();

	}

	/**
	 * Reads the decorator from CrudConfig under the same key ValueComponentHtmlUI uses; it is null
	 * when none is configured.
	 */
	public static HtmlComponentDecorator getDecorator() {
		return (HtmlComponentDecorator) CrudConfig.getConfig(HTMLCOMPONENTDECORATOR);
	}

}
