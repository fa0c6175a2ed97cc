package net.galnenia.commons.file.fastdfs;

/**
 * Command 103. The body is the group and file name.
 */
public class QueryUpdate extends FileNamePkg {
    public QueryUpdate(){
        this.cmd = 103;
    }

    public QueryUpdate(String fileName, String groupName){
        super(fileName, groupName);
        this.cmd = 103;
    }

    public QueryUpdate(String path){
        super(path);
        this.cmd = 103;
    }

    public QueryUpdate(FileNamePkg pkg){
        super(pkg);
        this.cmd = 103;
    }
}
