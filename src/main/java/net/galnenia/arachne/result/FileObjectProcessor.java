/*
 * Lets javax.tools.FileObject results be downloaded. init registers an instance for that type with
 * PageConfig, and getInputFile opens the object's stream under its name.
 */
package net.galnenia.arachne.result;

import java.io.IOException;

import javax.tools.FileObject;

import net.galnenia.arachne.PageConfig;
import net.galnenia.commons.util.InputFile;

public class FileObjectProcessor extends FileDownloadProcessor {

    private FileObjectProcessor(){

    }

    @Override
    protected InputFile getInputFile(Object file) throws IOException {
        FileObject fileObject = (FileObject)file;
        return new InputFile(fileObject.openInputStream(), fileObject.getName());
    }

    public static void init(){
        PageConfig.addResultProcessor(FileObject.class, new FileObjectProcessor());
    }
}
