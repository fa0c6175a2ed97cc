/*
 * Parses a multipart request with the com.oreilly MultipartParser and returns a
 * BaseFileUploadRequest that carries the form parameters. Each file part is checked against the
 * allowed or forbidden extension lists from PageConfig, counted in the progress info, buffered in
 * a CacheData and registered through putFile. When fileSizeLimitExceeded is set, every part is
 * still read but nothing is stored, and null is returned. clear releases the buffered data or temp
 * files after use.
 */
package net.galnenia.arachne.fileupload;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.galnenia.arachne.PageConfig;
import net.galnenia.arachne.RequestContext;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.Inputable.FileInput;
import net.galnenia.commons.util.MessageException;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.CacheData;
import net.galnenia.commons.util.io.WebUtils;

public class CosFileLoader extends AbstractFileLoader {
	static{
		// Refers to the parser class so that initializing CosFileLoader depends on the multipart
		// library being loadable.
		MultipartParser.class.getName();
	}
	@Override
	public HttpServletRequest init(HttpServletRequest request, FileUploadProgress info, boolean fileSizeLimitExceeded) throws Exception {
		try{
			// Integer.MAX_VALUE is given as the size cap, so the parser itself enforces no limit,
			// and the charset comes from RequestContext for this request.
			MultipartParser parser=new MultipartParser(request, Integer.MAX_VALUE, true, true, RequestContext.getCharset(request));
			BaseFileUploadRequest req=null;
			// req stays null when the limit was exceeded; every later use of req is skipped in
			// that mode, and null is returned.
			if(!fileSizeLimitExceeded)
				req=new BaseFileUploadRequest(request);
			
			List<String> forbiddenFileTypes = PageConfig.getForbiddenFileTypes();
			List<String> allowFileTypes = PageConfig.getAllowFileTypes();

			Part part;
			while((part=parser.readNextPart())!=null){
				if(part.isParam()){
					if(fileSizeLimitExceeded) continue;
					ParamPart param=(ParamPart)part;
					req.addParameter(param.getName(), param.getStringValue());
				}else if(part.isFile()){
					FilePart file=(FilePart)part;
					String name = file.getName();
					String fileName = file.getFileName();
					if(fileName!=null){
						fileName=fileName.trim();
						// A non-empty allow list wins, and the forbidden list is checked only when
						// there is no allow list. Extensions are lowercased, and names with no
						// extension pass both checks; with allow list [jpg], "Photo.JPG" passes
						// and "a.exe" throws.
						if(allowFileTypes!=null && !allowFileTypes.isEmpty()){
							String extName = IOUtils.getExtName(fileName);
							if(!StringUtils.isEmpty(extName) && !allowFileTypes.contains(extName.toLowerCase())){
								throw new MessageException("cyan.fileupload.filetypeforbidden",extName);
							}
						}else if(forbiddenFileTypes!=null){
							String extName = IOUtils.getExtName(fileName);
							if(!StringUtils.isEmpty(extName) && forbiddenFileTypes.contains(extName.toLowerCase())){
								throw new MessageException("cyan.fileupload.filetypeforbidden",extName);
							}
						}
						
						// Progress counts each named file even in the limit-exceeded mode, where
						// the file itself is discarded.
						if(info!=null){
							info.incIndex();
							info.setFileName(fileName);
						}
						
						if(fileSizeLimitExceeded) continue;
						CacheData data=new CacheData();
						// The entry is registered before the bytes are written, so clear can still
						// find the CacheData if writeTo fails partway.
						putFile(name, new InputFile(data,fileName, file.getContentType()));
						file.writeTo(data);
						data.flushData();
						// For a file field, the parameter value seen by the request is the trimmed
						// file name.
						req.addParameter(name, fileName);
					}else{
						if(fileSizeLimitExceeded) continue;
						// 未选择文件的字段也占一个位置
						putFile(name, null);
					}
				}
			}
			return req;
		}catch(IOException ex){
			// Socket exceptions pass through unchanged; any other IOException is wrapped as a
			// FileUploadException.
			throw WebUtils.isSocketException(ex)?ex:new FileUploadException(ex.getMessage(), ex);
		}
	}

	@Override
	public void clear() {
		Collection<List<InputFile>> values = fileMap.values();
		for (List<InputFile> inputFiles : values) {
			for (InputFile file : inputFiles) {
				if(file!=null){
					try{
						Inputable input = file.getInputable();
						if(input instanceof CacheData){
							((CacheData)input).clear();
						}else if(input instanceof FileInput){
							File f=((FileInput)input).getFile();
							if(!f.delete()){
								if(!f.getParentFile().delete()){
								}
							}
						}
					}catch(Throwable ex){}
				}
			}
		}
	}
	
	
}
