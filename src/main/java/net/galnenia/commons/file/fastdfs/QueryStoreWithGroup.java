/*
 * Request with cmd 104 whose body is only a 16-byte group name field, so its length is always 16.
 * parseBody rejects any other nonzero length before it reads the field.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

public class QueryStoreWithGroup extends Pkg {
    private String groupName;
    /**
     * Calls this() first so that cmd is set before the group name is stored.
     */
    public QueryStoreWithGroup(String groupName){
        this();
        this.groupName = groupName;
    }

    public QueryStoreWithGroup(){
        super();
        this.cmd = 104;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    protected long getPkgLen() {
        return 16;
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
        IOUtils.writeString(out,groupName,16);
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException {
        checkPkgLen(pkgLen);

        this.groupName = IOUtils.readString(in,16);
    }

}
