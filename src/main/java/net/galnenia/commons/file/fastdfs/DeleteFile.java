package net.galnenia.commons.file.fastdfs;

/**
 * Command 12, delete a file. The body is the group and file name; the reply is an EmptyPkg.
 */
public class DeleteFile extends FileNamePkg {

    /**
     * Takes the group and file name from pkg, such as the tracker's QueryUpdate.
     */
    public DeleteFile(FileNamePkg pkg) {
        super(pkg);
        this.cmd = 12;
    }
}
