/*
 * Stores uploaded files per form field name and answers the FileLoader lookups from that map;
 * subclasses fill it through putFile while they parse a request. filter copies each upload that is
 * not file-backed into its own temp directory, so the FileFilter can inspect a real File, and then
 * drops the entries it rejects. Entries may be null, standing for a field where no file was
 * chosen.
 */
package net.galnenia.arachne.fileupload;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.Inputable.FileInput;

public abstract class AbstractFileLoader implements FileLoader{

	/**
	 * Keeps upload order per field name; lists may hold null entries.
	 */
	protected Map<String,List<InputFile>> fileMap=new HashMap<String,List<InputFile>>();
	/**
	 * Creates the field's list the first time the field is seen, then appends. A null inputFile is
	 * stored like any other entry, so it still takes up an index.
	 */
	protected void putFile(String fieldName, InputFile inputFile){
		List<InputFile> list = fileMap.get(fieldName);
		if(list==null){
			list=new ArrayList<InputFile>();
			fileMap.put(fieldName, list);
		}
		list.add(inputFile);
	}
	
	@Override
	public int getFileCount(String fieldName) {
		List<InputFile> list = fileMap.get(fieldName);
		if(list==null)
			return 0;
		else
			return list.size();
	}
	@Override
	public InputFile getFile(String fieldName, int index) {
		List<InputFile> list = fileMap.get(fieldName);
		return list.get(index);
	}
	@Override
	public InputFile getFile(String fieldName) {
		List<InputFile> list = fileMap.get(fieldName);
		if(list==null)
			return null;
		else
			return list.get(0);
	}
	@Override
	public InputFile[] getFiles(String fieldName) {
		List<InputFile> list = fileMap.get(fieldName);
		if(list==null)
			return null;
		int fileCount=list.size();
		if(fileCount==0)
			return null;
		else
			return list.toArray(new InputFile[fileCount]);
	}
	@Override
	public void filter(FileFilter filter) throws Exception {
		for(Entry<String, List<InputFile>> entry: fileMap.entrySet()){
			Iterator<InputFile> iterator = entry.getValue().iterator();
			while (iterator.hasNext()) {
				InputFile file = iterator.next();
				if(file==null) continue;
				Inputable input = file.getInputable();
				if(input==null) continue;
				File f;
				File directory = null;
				if(input instanceof FileInput){
					f= ((FileInput)input).getFile();
				}else{
					directory = IOUtils.createTempDirectory();
					f=createTempFile(directory, file.getName());
					input.saveAs(f.getAbsolutePath());
					file.setInputable(new FileInput(f));
				}
				if(!filter.accept(f)){
					iterator.remove();
					if(directory!=null){
						f.delete();
						directory.delete();
					}
				}
			}
		}
	}
	@Override
	public Set<String> getFileFields() {
		return fileMap.keySet();
	}
	/**
	 * Uses only the last path component of the given name, so "a/b/report.txt" becomes report.txt,
	 * and a null name becomes "null". An empty name, or one whose canonical parent is not the temp
	 * directory, raises an IOException.
	 */
	private static File createTempFile(File directory, String fileName) throws IOException {
		String name = new File(String.valueOf(fileName)).getName();
		File f = new File(directory.getAbsoluteFile(), name);
		File parent = f.getCanonicalFile().getParentFile();
		if(name.length()==0 || parent==null || !parent.equals(directory.getCanonicalFile()))
			throw new IOException("Invalid file name: "+fileName);
		return f;
	}
}
