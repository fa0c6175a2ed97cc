/*
 * Gives ready-made converters from an uploaded InputFile to its Inputable, an InputStream, its
 * bytes or its characters, for callers that need a particular type.
 */
package net.galnenia.arachne.fileupload;

import java.io.InputStream;

import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;

public interface FileConverter<T> {
	public static final FileConverter<Inputable> INPUTABLE=new FileConverter<Inputable>() {
		@Override
		public Inputable convert(InputFile file) throws Exception {
			return file==null?null:file.getInputable();
		}
	};
	public static final FileConverter<InputStream> INPUTSTREAM=new FileConverter<InputStream>() {
		@Override
		public InputStream convert(InputFile file) throws Exception {
			return file==null?null:file.getInputStream();
		}
	};
	public static final FileConverter<byte[]> BYTES=new FileConverter<byte[]>() {
		@Override
		public byte[] convert(InputFile file) throws Exception {
			return file==null?null:file.getBytes();
		}
	};
	public static final FileConverter<char[]> CHARARRAY=new FileConverter<char[]>() {
		@Override
		public char[] convert(InputFile file) throws Exception {
			// Always decodes the bytes as UTF-8, whatever encoding the upload used.
			return file==null?null:new String(file.getBytes(),"UTF-8").toCharArray();
		}
	};
	/**
	 * Each built-in converter returns null for a null file, which is what a field with no chosen
	 * file holds.
	 */
	public T convert(InputFile file) throws Exception ;
}
