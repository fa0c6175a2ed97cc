/*
 * Sends a file result to the client. process is final, so subclasses can change only getInputFile,
 * which turns the result into an InputFile. A null result gives 404, and one that cannot be
 * converted gives a PageException.
 */
package net.galnenia.arachne.result;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnenia.arachne.ForwardResultProcessor;
import net.galnenia.arachne.PageException;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.io.WebUtils;

/**
 * 文件下载跳转
 */
public class FileDownloadProcessor<F> implements ForwardResultProcessor<F> {

    @Override
    public final void  process(F file, HttpServletRequest request, HttpServletResponse response) throws Exception {
        //文件下载
        if (file != null){
            InputFile inputFile = getInputFile(file);
            if (inputFile == null){
                throw new PageException("cannot down load " + file.getClass());
            }
            // A file with no type whose name ends in .html is written inline as text/html;
            // everything else goes through WebUtils.download.
            if (inputFile.getType() == null && inputFile.getName().endsWith(".html")){
                response.setContentType("text/html");
                inputFile.writeTo(response.getOutputStream());
                response.getOutputStream().flush();
            }else {
                WebUtils.download(inputFile, response, request);
            }
        }else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Takes an InputFile as it is, a byte array with an empty name, or a File; any other type
     * gives null.
     */
    protected InputFile getInputFile(F file) throws Exception {
        if (file instanceof InputFile){
            return (InputFile)file;
        }else if (file instanceof byte[]){
            return new InputFile((byte[])file, "");
        }else if (file instanceof File){
            return new InputFile((File) file);
        }else {
            return null;
        }
    }
}
