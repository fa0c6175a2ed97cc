/*
 * Request with cmd 101 on an EmptyPkg base, with no fields of its own.
 */
package net.galnenia.commons.file.fastdfs;

public class QueryStore extends EmptyPkg {
    public QueryStore(){
        super();
        this.cmd = 101;
    }
}
