/*
 * FileNamePkg request with cmd 22. Each constructor sets cmd after the parent has filled in the
 * group and file names.
 */
package net.galnenia.commons.file.fastdfs;

public class QueryFile extends FileNamePkg {
    public QueryFile(){
        this.cmd = 22;
    }

    public QueryFile(String fileName, String groupName) {
        super(fileName, groupName);
        this.cmd = 22;
    }

    public QueryFile(String path){
        super(path);
        this.cmd = 22;
    }

    public QueryFile(FileNamePkg pkg){
        super(pkg);
        this.cmd = 22;
    }
}
