/*
 * One-time servlet startup, guarded by two flags. init0 registers the servlet API jar and the web
 * application's classes and lib directories with SystemConfig. init runs init0, sets up PageConfig
 * from the servlet config and loads cyan.xml and the optional arachne.xml. It then installs a
 * class resolver, defaults the language loader and calls overClass. initComet shares init0 and
 * only sets the comet postfix.
 */
package net.galnenia.arachne;

import java.io.File;
import java.net.URL;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import net.galnenia.arachne.components.PageComponent;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.io.WebUtils;
import net.galnenia.commons.util.language.FileLanguageLoader;
import net.galnenia.commons.util.language.Language;

public final class PageInit {
	private PageInit(){}
	private static boolean inited0;
	private static boolean inited;
	
	public static synchronized void init0(ServletConfig config){
		if(inited0)return;
		// The flag is set before the work, so a failure partway through is not retried on a later
		// call.
		inited0=true;
		ServletContext sc=config.getServletContext();
		
		
		// Finding HttpServlet's class file locates the servlet API. For a URL like
		// jar:file:/x/api.jar!/javax/..., the path is file:/x/api.jar!/..., and the text between
		// the first ':' and the '!' gives /x/api.jar. Only %20 is decoded, to a space.
		URL zip=Servlet.class.getResource("/javax/servlet/http/HttpServlet.class");
		if("jar".equals(zip.getProtocol())){
			String path=zip.getPath();
			SystemConfig.addClassPath(new File(path.substring(path.indexOf(":")+1,path.indexOf("!")).replaceAll("%20", " ")).getAbsolutePath());
		}
		
		
		String root=sc.getRealPath("/WEB-INF/classes/");
		SystemConfig.addClassPath(root);
		SystemConfig.addJarPath(sc.getRealPath("/WEB-INF/lib/"));
	}
	
	static synchronized void init(ServletConfig config) {
		if(inited)return;
		inited=true;
		init0(config);
		ServletContext sc=config.getServletContext();
		
		//页面设置初始化
		PageConfig.setServletConfig(config);
		
		
		//初始化 PageConfig
		try{
			String uri=WebUtils.getServeltURIPostfix(config);
			PageConfig.setPostfix(uri);
		}catch(Exception e){
			ExceptionUtils.logException(e);
		}
		
		//系统设置初始化
		String path=sc.getRealPath("/WEB-INF/");
		SystemConfig.load(path, "cyan.xml", sc.getRealPath("/"));
		
		// arachne.xml is optional; when it is absent, no bean provider is set on PageConfig.
		if(new File(path+"/arachne.xml").exists()){
			PageConfigLoader loader=new PageConfigLoader(path,"arachne.xml");
			loader.load();
			PageConfig.setBeanProvider(loader.getBeanProvider());
		}
		
		// Interfaces, enums and annotations are skipped. A class whose page parsing throws is
		// logged and is still registered as a component if it implements PageComponent.
		SystemConfig.getInstance().addClassResolver((clazz)->{
			if(!clazz.isInterface()&&!clazz.isEnum()&&!clazz.isAnnotation()){
				try{
					PageClass.getClassInfo(clazz);
				}catch(Throwable e){
					ExceptionUtils.logException("parse page class "+clazz.getName()+" failed", e);
				}
				if(PageComponent.class.isAssignableFrom(clazz)){
					PageConfig.addComponent((Class<? extends PageComponent>)clazz);
				}
			}
		});
		
		// A loader set earlier, for example through loadLanguageLoader from arachne.xml, is kept.
		if(Language.getLoader()==null)Language.setLoader(new FileLanguageLoader(sc.getRealPath("/WEB-INF/resources/")));
		
		long t=System.currentTimeMillis();
		SystemConfig.getInstance().overClass();
		t=System.currentTimeMillis()-t;
		System.out.println("over class:"+t+"ms");
		
		PageUtils.getInstance();
	}
	
	/**
	 * This method has no flag of its own and runs on every call, though init0 inside it runs once;
	 * a null postfix leaves the comet postfix unchanged.
	 */
	public static synchronized void initComet(ServletConfig config) {
		init0(config);
		//初始化 PageConfig
		try{
			String uri=WebUtils.getServeltURIPostfix(config);
			if(uri!=null)PageConfig.setCometPostfix(uri);
		}catch(Throwable e){
			ExceptionUtils.logException(e);
		}
	}
}
