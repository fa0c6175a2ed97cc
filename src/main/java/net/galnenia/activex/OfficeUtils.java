package net.galnenia.activex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.UUID;

/**
 * Office document conversions, done by an office program run headless: LibreOffice's
 * "soffice --headless --convert-to". The class fails to load where no soffice program is on the
 * PATH, so its users fall back to their plain outputs.
 */
public final class OfficeUtils {

    /**
     * Set when the class loads. If no soffice is found, this and every later use of the class
     * fails.
     */
    private static final String SOFFICE = findSoffice();

    private OfficeUtils() {
    }

    private static String findSoffice() {
        // Directories are tried in PATH order, and the first executable soffice wins.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File file = new File(dir, "soffice");
            if (file.canExecute()) {
                return file.getPath();
            }
        }
        throw new IllegalStateException("no soffice program on the PATH");
    }

    /**
     * An HTML page as a Word (.doc) document.
     */
    public static Inputable htmlToWord(Inputable in) throws Exception {
        return convert(in, "html", "doc");
    }

    /**
     * A WordprocessingML (XML) document as a document of the given type, e.g. "doc" or "docx".
     */
    public static Inputable xmlToWord(Inputable in, String type) throws Exception {
        return convert(in, "xml", type);
    }

    /**
     * A Word document (of the given file extension) as an HTML page kept under the web root;
     * returns its path relative to the web root.
     */
    public static String wordToHtml(Inputable in, String ext) throws Exception {
        // This output directory is kept, unlike the temporary one of the other conversions, so the
        // page stays servable.
        File dir = new File(SystemConfig.getInstance().getAppPath("office"));
        return "office/" + convert(in, ext, "html", dir).getName();
    }

    private static Inputable convert(Inputable in, String ext, String type) throws Exception {
        // The output gets its own temporary directory, deleted once its bytes are read.
        File dir = Files.createTempDirectory("office").toFile();
        try {
            // Read into memory before the finally block deletes the directory.
            return new Inputable.ByteInput(Files.readAllBytes(convert(in, ext, type, dir).toPath()));
        } finally {
            IOUtils.deleteFile(dir);
        }
    }

    private static File convert(Inputable in, String ext, String type, File outDir) throws Exception {
        File work = Files.createTempDirectory("office").toFile();
        try {
            // A random name keeps conversions sharing one output directory apart, such as the
            // office directory.
            File source = new File(work, UUID.uuid() + "." + ext);
            in.saveAs(source.getPath());
            // Created only when it is missing.
            outDir.mkdirs();
            // A profile of its own lets the conversion run beside an office program already open.
            Process process = new ProcessBuilder(SOFFICE, "-env:UserInstallation=" + new File(work, "profile").toURI(), "--headless",
                    "--convert-to", type, "--outdir", outDir.getPath(), source.getPath()).redirectErrorStream(true)
                    .redirectOutput(new File(work, "log")).start();
            // Waits at most 120 s. A hung office process is killed rather than waited for.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("office conversion to " + type + " timed out");
            }
            String name = source.getName();
            // soffice names its output after the source, so abc.xml converted to doc gives abc.doc
            // in outDir.
            File result = new File(outDir, name.substring(0, name.lastIndexOf('.') + 1) + type);
            // A missing output counts as failure, and the exit code is not read. The log holds
            // soffice's merged output and errors.
            if (!result.exists()) {
                throw new IOException("office conversion to " + type + " failed: " + new String(Files.readAllBytes(new File(work, "log").toPath())));
            }
            return result;
        } finally {
            // Deletes the source, profile and log. The result in outDir is kept.
            IOUtils.deleteFile(work);
        }
    }
}
