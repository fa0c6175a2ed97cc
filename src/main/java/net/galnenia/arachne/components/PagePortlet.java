/*
 * Declares a page component whose model is a PagePortletModel.
 */
package net.galnenia.arachne.components;

import java.util.Map;

public class PagePortlet extends AbstractPageComponent<PagePortletModel>
{
	@Override
	public String createHtml(String tagName,Map<String,Object> attributes) throws Exception
	{
		return null;
	}
}
