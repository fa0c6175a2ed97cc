/*
 * Serves string constants read from every ".properties" file under a directory tree, and rereads
 * them when files change. The configured path is resolved through SystemConfig, then walked
 * recursively. Each file is tracked by an Item that records when it was last read. Every read
 * through the Map methods first calls load(), which rescans at most once per interval. Each
 * changed or new file is parsed and merged into one shared key/value map. The map is read-only to
 * callers.
 */
package net.galnenia.nest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.ValueContext;

public class DefaultConstantContainer extends ValueContext
                                      implements ConstantContainer {

	/**
	 * Minimum time in milliseconds between two rescans of the path.
	 */
	private int    interval ;
	/**
	 * Time of the last rescan; it starts at zero, so the first read triggers a scan.
	 */
	private long   lastTime ;
	private String path ;
	
	/**
	 * Tracks one file and the modification time it had when it was last parsed successfully.
	 */
	public class Item {
		
		private File file ;
		private long lastModified ;
		
		public Item(File file) {
			this.file = file ;
		}
		
		/**
		 * A new Item holds lastModified zero, so it reports a change as long as the file exists. A
		 * file that has disappeared never counts as changed.
		 */
		public boolean check(){
			return ( file.exists() && lastModified != file.lastModified() ) ;
		}
	}
	
	/**
	 * Keyed by File.getPath(), so the same file reached twice by one path is parsed only once.
	 */
	private final Map<String,Item>  items   = new HashMap<String,Item>() ;
	
	/**
	 * Holds the keys of all files merged together; entries are only added or overwritten, never
	 * removed.
	 */
	private final Map<String,String> values = new HashMap<String,String>() ;
	
	public DefaultConstantContainer(int interval,String path){
		this.interval = interval ;
		this.path     = path ;
	}
	
	public DefaultConstantContainer(String path) {
		// Default interval: 5*60*1000 = 300000 ms, which is five minutes.
		this.interval = 5*60*1000 ;
		this.path     = path ;
	}
	
	@Override
	public synchronized String get(String name){
		// The map is brought up to date before the lookup, so a value edited in a file is seen
		// within one interval.
		load();
		return values.get(name) ;
	}
	
	@Override
	public <T> T get(String name, Class<T> type) {
		// Reads the raw string through get(name), including its reload check, and hands it to
		// DataConvert for the target type.
		return DataConvert.convertValue(type,get(name)) ;
	}
	
	public String getPath() {
		return path ;
	}
	
	/**
	 * Rescans the configured path when the reload interval has elapsed.
	 */
	protected synchronized void load(){
		long time = System.currentTimeMillis() ;
		// A strict comparison: with interval 300000, a read exactly 300000 ms after the last scan
		// does not rescan yet.
		if( time - lastTime > interval ){
			
			load(new File(SystemConfig.getInstance().getRealPath(path))) ;
			// The timestamp is taken before the scan, so time spent scanning counts toward the
			// next interval.
			lastTime = time ;
		}	
	}
	
	protected final boolean load(File file) {
		
		boolean result = false ;
		// Returns true if at least one file under this node was parsed on this pass.
		if( file.isDirectory() ) {
			
			File[] files = file.listFiles() ;
			for( File f : files ) {
				
				// Subdirectories are always descended into; accept() filters plain files only.
				if( f.isDirectory() || accept(f) ) {
					
					if( load(f) )
						result = true ;
				}
			}
		} else {
			
			String path = file.getPath() ;
			Item item = items.get(path) ;
			// A file seen for the first time is parsed immediately, with no timestamp check.
			if( item == null ) {
				
				item = new Item(file) ;
				items.put(path,item) ;
				load(item) ;
				result = true ;
			} else if( item.check() ) {
				
				load(item) ;
				result = true ;
			}
		}
		return result ;
	}
	
	protected final void load(Item item) {
		
		try {
			
			load(getProperties(item.file)) ;
			// Updated only after a successful parse. A file that fails to load keeps its old
			// timestamp and is tried again on the next scan.
			item.lastModified = item.file.lastModified() ;
		} catch( Exception ex ) {
			
			ExceptionUtils.logException("fialed to load properties file:" + item.file.getPath(), ex);
		}
	}
	
	protected Properties getProperties(File file)throws Exception {
		
		InputStream in = null ;
		try {
			
			in = new FileInputStream(file) ;
			return IOUtils.createProperties(in) ;
		} finally {
			
			// Runs whether or not parsing succeeds; in stays null if opening the file threw.
			IOUtils.close(in) ;
		}
	}
	
	protected boolean accept(File file) {
		
		// Only file names ending in ".properties" are parsed; other files are ignored.
		return file.getName().endsWith(".properties") ;
	}
	
	protected void load(Properties properties){
		
		// Later files overwrite earlier ones on duplicate keys, so the result depends on the
		// listing order of the directories.
		values.putAll((Map)properties) ;
	}
	
	@Override
	public int size(){
		load();
		return values.size() ;
	}
	
	@Override
	public boolean isEmpty(){
		load();
		return values.isEmpty() ;
	}

	@Override
	public boolean containsKey(Object key){
		load();
		return values.containsKey(key) ;
	}
	
	@Override
	public boolean containsValue(Object value){
		load();
		return values.containsValue(value) ;
	}
	
	@Override
	public String get(Object key){
		load();
		return values.get(key) ;
	}
	
	@Override
	public Set<String> keySet(){
		load();
		// Returns the live key view of the backing map, so entries added by later reloads show up
		// in it.
		return values.keySet() ;
	}

	@Override
	public Collection<String> values(){
		load();
		return values.values() ;
	}

	@Override
	public Set<java.util.Map.Entry<String,String>> entrySet(){
		load();
		return values.entrySet() ;
	}
	
	@Override
	public String put(String key, String value){
		// The container is read-only; each mutating Map method throws.
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public String remove(Object key){
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m){
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public void clear(){
		throw new UnsupportedOperationException("Method not implemented.");
	}
}
