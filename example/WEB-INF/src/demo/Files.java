package demo;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.arachne.HttpMethod;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.annotation.Forward;
import net.galnenia.arachne.annotation.ObjectResult;
import net.galnenia.arachne.annotation.Service;
import net.galnenia.arachne.annotation.SizeLimit;
import net.galnenia.arachne.fileupload.FileUploadProgress;
import net.galnenia.commons.util.InputFile;

/**
 * Files in and out: a multipart upload read by cos, whose body may be at most 4 KB (a larger one
 * answers with a page error; with the parameter $progressId$ its progress is kept for
 * /demo/Files!!getProgressInfo.do until the upload ends), and a file result sent as a download.
 * /demo/Files.do shows the page upload.ptl, whose script calls upload.
 */
@Service
@Forward(name = "show", page = "/upload.ptl")
public class Files {

    /** Starts the request session, where the progress of an upload is kept while it runs. */
    @Service
    public String init() {
        // The returned session is not used. The call is made only for its side effect.
        RequestContext.getContext().getRequestSession();
        return "show";
    }

    /**
     * POST multipart/form-data to /demo/Files!upload.do: the name and size of the file (when one
     * was sent), the note, and with $progressId$ the share of the upload read.
     */
    @Service(method = HttpMethod.post)
    @SizeLimit(4096)
    @ObjectResult
    public Map<String, Object> upload(InputFile file, String note) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        // When no file part was sent, name and size are left out rather than set to null.
        if (file != null) {
            result.put("name", file.getName());
            // Reads the whole content into memory. The 4 KB limit of @SizeLimit bounds it.
            result.put("size", file.getBytes().length);
        }
        result.put("note", note);
        // the progress of this upload, kept under its $progressId$ while the request runs
        FileUploadProgress progress = RequestContext.getContext().getProgressInfo(FileUploadProgress.class);
        // Null without $progressId$, and then no percentage is given.
        if (progress != null)
            result.put("percentage", progress.getPercentage());
        return result;
    }

    /** /demo/Files!download.do?name=x: the text file x.txt as an attachment. */
    @Service
    public InputFile download(String name) {
        // name=x gives the file x.txt holding "hello x" in UTF-8. A missing name gives null.txt
        // holding "hello null".
        return new InputFile(("hello " + name).getBytes(StandardCharsets.UTF_8), name + ".txt", "text/plain");
    }
}
