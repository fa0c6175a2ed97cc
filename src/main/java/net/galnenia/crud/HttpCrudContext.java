/*
 * HTTP crud context that can also build a URL for a crud type, action, method and parameters.
 */
package net.galnenia.crud;

public interface HttpCrudContext extends CrudContext {
			
	String getUrl(Class<? extends Crud> crudType,String action,String method,Object... params)throws Exception; 
		
	
}
