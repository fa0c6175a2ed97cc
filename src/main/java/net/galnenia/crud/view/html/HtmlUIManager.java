/*
 * Maps component classes to their HTML renderers and joins rendered fragments into one string. The
 * constructor registers one renderer per component class, including String and two view types,
 * then calls autoSearch with HtmlUI. union joins the non-null fragments, putting &nbsp; between
 * neighbours but never around a <br>.
 */
package net.galnenia.crud.view.html;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.view.NodePropertiedView;
import net.galnenia.crud.view.RowPropertiedTableView;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.CBr;
import net.galnenia.crud.view.components.CButton;
import net.galnenia.crud.view.components.CCheckbox;
import net.galnenia.crud.view.components.CCheckboxGroup;
import net.galnenia.crud.view.components.CCombox;
import net.galnenia.crud.view.components.CDateButton;
import net.galnenia.crud.view.components.CFile;
import net.galnenia.crud.view.components.CHref;
import net.galnenia.crud.view.components.CImage;
import net.galnenia.crud.view.components.CInput;
import net.galnenia.crud.view.components.CLabel;
import net.galnenia.crud.view.components.CMenuButton;
import net.galnenia.crud.view.components.CMonthDay;
import net.galnenia.crud.view.components.CMoreLabel;
import net.galnenia.crud.view.components.CPassword;
import net.galnenia.crud.view.components.CRadioGroup;
import net.galnenia.crud.view.components.CTextArea;
import net.galnenia.crud.view.components.CYearMonth;

public class HtmlUIManager extends UIManager {

	public HtmlUIManager() {

		addUI(String.class, new TextHtmlUI());
		addUI(CLabel.class, new LabelHtmlUI());

		addUI(CInput.class, new InputHtmlUI());
		addUI(CPassword.class, new PasswordHtmlUI());
		addUI(CCombox.class, new ComboxHtmlUI());
		addUI(CHref.class, new HrefHtmlUI());
		addUI(CButton.class, new ButtonHtmlUI());
		addUI(CImage.class, new ImageHtmlUI());
		addUI(CTextArea.class, new TextAreaHtmlUI());
		addUI(CFile.class, new FileHtmlUI());
		addUI(CCheckbox.class, new CheckboxHtmlUI());
		addUI(CCheckboxGroup.class, new CheckboxGroupHtmlUI());
		addUI(CRadioGroup.class, new RadioGroupHtmlUI());

		addUI(CDateButton.class, new DateButtonHtmlUI());
		addUI(CMenuButton.class, new MenuButtonHtmlUI());
		addUI(CBr.class, new BrHtmlUI());

		addUI(CYearMonth.class, new YearMonthHtmlUI());
		addUI(CMonthDay.class, new MonthDayHtmlUI());

		addUI(RowPropertiedTableView.class, new TableRowHtmlUI());
		addUI(NodePropertiedView.class, new NodeHtmlUI());
		addUI(CMoreLabel.class,new MoreLabelHtmlUI());
		// Called last, after every explicit registration.
		autoSearch(HtmlUI.class);
	}

	@Override
	public Object union(Object[] objs) {
		StringBuilder builder = new StringBuilder();
		// Records whether the last fragment was <br>, which keeps the separator out before the
		// next fragment.
		boolean br = false;
		for (Object obj : objs) {
			if (obj == null) {
				continue;
			}
			// Only an object equal to the string "<br>" counts, such as BrHtmlUI's output; a <br>
			// never gets a separator before it.
			if ("<br>".equals(obj)) {
				br = true;
			} else {
				// No separator comes before the first fragment. For example, ["a", null, "b",
				// "<br>", "c"] gives "a&nbsp;b<br>c".
				if (builder.length() > 0 && !br) {
					builder.append("&nbsp;");
				}
				br = false;
			}
			builder.append(StringUtils.toString(obj));
		}
		return builder.toString();
	}
}
