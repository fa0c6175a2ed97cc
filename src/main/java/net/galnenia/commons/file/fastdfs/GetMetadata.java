/*
 * FileNamePkg request with cmd 15. Every constructor sets cmd because the parent constructors
 * leave it untouched.
 */
package net.galnenia.commons.file.fastdfs;

public class GetMetadata extends FileNamePkg {

    public GetMetadata(){
        this.cmd = 15;
    }

    public GetMetadata(String fileName, String groupName) {
        super(fileName, groupName);
        this.cmd = 15;
    }

    public GetMetadata(String path){
        super(path);
        this.cmd = 15;
    }

    public GetMetadata(FileNamePkg pkg){
        super(pkg);
        this.cmd = 15;
    }
}
