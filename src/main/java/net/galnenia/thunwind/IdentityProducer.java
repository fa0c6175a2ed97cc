/*
 * Marker producer for database auto-increment ids, recognised by IdUtils.isIdentity. product
 * always throws, so such ids are not produced here. Use the shared INSTANCE.
 */
package net.galnenia.thunwind;

/**
* 自动增长主键生成器
*/
public class IdentityProducer implements IdProducer{
    public static final String NAME="identity(auto increment)";
    @Override
    public <T> T product(String name,int k,Class<T> type) throws Exception {
	throw new UnsupportedOperationException("Method not implemented.");
    }
    @Override
    public String getName() {
	return NAME;
    }
    @Override
    public int getLength() {
	return -1;
    }
    
    public static final IdentityProducer INSTANCE=new IdentityProducer();
    private IdentityProducer(){
    	
    }
   

}
