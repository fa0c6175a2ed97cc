/*
 * Builds RestCommonFile objects from a URL and an argument map. init removes a trailing slash from
 * the root URL, picks a RestFileClient, and stores both in the map under "client" and "root".
 * getFile reuses those entries to strip the root and build a file for the remaining absolute path.
 * A client comes from the built-in provider list first, then from RestClientProvider beans in
 * SystemConfig, and finally from a default client when both userName and password are given.
 */
package net.galnenia.commons.file.rest;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.file.CommonFile;
import net.galnenia.commons.file.CommonFileProvider;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;

public class RestCommonFileProvider implements CommonFileProvider {
	private List<RestClientProvider> providers;

	public RestCommonFileProvider() {
		providers = new ArrayList<>();
		providers.add(new AwsRestClientProvider());//默认支持AWS
	}

	/**
	 * The first provider that returns a non-null client wins. The method returns null when no
	 * provider applies and credentials are missing.
	 */
	private RestFileClient getClient(URL url,Map<String,Object> args,Collection<RestClientProvider> providers) throws IOException {
		if(providers != null) {
			for(RestClientProvider provider : providers) {
				RestFileClient client = provider.get(url,args);
				if(client != null) return client;
			}
		}
		String userName = (String)args.get("userName");
		String password = (String)args.get("password");
		if(!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
			return new DefaultRestFileClient(url.toString(),userName,password);
		}
		return null;
	}
	private RestFileClient getClient(String url,Map<String,Object> args) throws IOException {
		URL u = new URL(url);
		RestFileClient client = getClient(u,args,providers);
		if(client != null) return client;
		try {
			return getClient(u,args,SystemConfig.getInstance().getBeanList(RestClientProvider.class));
		} catch(IOException ex) {
			throw ex;
		} catch(Exception ex) {
			ExceptionUtils.wrapException(ex);
		}
		return null;
	}

	@Override
	public CommonFile getFile(String path, boolean readOnly, Map<String,Object> args) throws IOException {
		RestFileClient client = (RestFileClient)args.get("client");
		if(client == null) {
			client = getClient(path,args);
		}
		String root = (String)args.get("root");
		if(root == null) {
			int index = path.indexOf("//");//fs://
			index = path.indexOf("/",index + 2);
			path = path.substring(index);
		} else {
			// init stored the root without a trailing slash, so the remainder starts with "/" as
			// RestCommonFile expects.
			path = path.substring(root.length());
		}
		return new RestCommonFile(path,client,readOnly);	
	}

	@Override
	public Map<String, Object> init(String url, Map<String, Object> args) throws IOException {
		if(url.endsWith("/")) url = url.substring(0,url.length() - 1);//尾部不能有/，因为后面的是绝对路径
		if(args == null) args = new HashMap<String,Object>();
		RestFileClient client = getClient(url,args);
		args.put("client",client);
		args.put("root",url);
		return args;
	}
}
