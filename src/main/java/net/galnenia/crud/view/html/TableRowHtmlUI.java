/*
 * Builds the attribute map for one table row from the table view and that row's record, leaving
 * out the view's excluded row properties.
 */
package net.galnenia.crud.view.html;

import java.util.Map;

import net.galnenia.crud.view.RowPropertiedTableView;
import net.galnenia.crud.view.UIManager;

/**
 * 生成TableView中一行记录的属性。<br>
 */
public class TableRowHtmlUI implements HtmlUI<RowPropertiedTableView<?>>{

	@Override
	public Object display(RowPropertiedTableView<?> tableView, Object record, String expression, UIManager uiManager) throws Exception {
		Map<String,String> properties = HtmlUIUtils.getProperties(tableView, record, tableView.getExcludedPropertiesForRow());
		//class属性改名为className
		if (properties!=null && properties.containsKey("class")){
			properties.put("className",properties.remove("class"));
		}
		return properties;
	}

}
