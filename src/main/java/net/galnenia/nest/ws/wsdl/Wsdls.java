/*
 * Caches parsed WSDL models for the whole process, keyed by URL string, so each location is parsed
 * once. Both methods are synchronized on the class.
 */
package net.galnenia.nest.ws.wsdl;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.IOUtils;

public class Wsdls
{
	private static Map<String, Wsdl> wsdls=new HashMap<String, Wsdl>();
	
	private Wsdls()
	{
		
	}
	
	public static synchronized Wsdl getWsdl(String url) throws Exception
	{
		Wsdl wsdl=wsdls.get(url);
		if(wsdl==null)
		{
			// The string is resolved relative to Wsdl.class, and the model ends up cached under
			// both the given string and the resolved URL's form.
			wsdl=getWsdl(IOUtils.getURL(url,Wsdl.class));
			wsdls.put(url, wsdl);
		}
		return wsdl;
	}
	
	public static synchronized Wsdl getWsdl(URL url) throws Exception
	{
		String sys=url.toString();
		
		Wsdl wsdl=wsdls.get(sys);
		
		if(wsdl==null)
		{
			WsdlParser parser=new WsdlParser();
			
			parser.parseWsdl(url);
			wsdl=parser.getWsdl();
			wsdls.put(sys, wsdl);
		}
		return wsdl;
	}
}
