/*
 * FileNamePkg request with cmd 102. Every constructor sets cmd because the parent constructors
 * leave it untouched.
 */
package net.galnenia.commons.file.fastdfs;

public class QueryFetch extends FileNamePkg {

    public QueryFetch(){
        this.cmd = 102;
    }

    public QueryFetch(String fileName, String groupName){
        super(fileName, groupName);
        this.cmd = 102;
    }

    public QueryFetch(String path){
        super(path);
        this.cmd = 102;
    }

    public QueryFetch(FileNamePkg pkg){
        super(pkg);
        this.cmd = 102;
    }
}
