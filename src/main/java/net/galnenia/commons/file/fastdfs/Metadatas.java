/*
 * Ordered list of name/value string pairs, plus the byte encoding used in metadata packets: each
 * name, then byte 0x02, then its value, with byte 0x01 between pairs. toBytes builds that form and
 * parse reads it back into the list. Duplicate names are kept, and getValue returns the first
 * match or null.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.KeyValue;

public class Metadatas {
    private List<KeyValue<String>> metadatas;

    public Metadatas(){
        this.metadatas = new ArrayList<>();
    }

    public Metadatas(String name,String value){
        this();
        addMetadata(name,value);
    }

    public Metadatas(byte[] bs) throws IOException {
        this();
        parse(bs);
    }


    public void addMetadata(String name,String value){
        this.metadatas.add(new KeyValue<>(name,value));
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List<KeyValue<String>> getMetadatas(){
        return this.metadatas;
    }

    public String getValue(String name){
        for(KeyValue<String> metadata:this.metadatas){
            if(metadata.getKey().equals(name)){
                return metadata.getValue();
            }
        }
        return null;
    }

    /**
     * For example, the bytes of "a", 0x02, "1", 0x01, "b", 0x02, "2" yield ("a","1") then
     * ("b","2"). The bytes "a", 0x02 alone yield ("a",""), which matches what toBytes writes for
     * an empty value. Two names with no pair separator between them, or a pair end with no name,
     * throw FastDfsException. Null or empty input adds nothing.
     */
    public void parse(byte[] bs) throws IOException {
        if(bs==null||bs.length==0){
            return;
        }

        String name = null;
        byte b;
        String s;
        int lastIndex = 0;
        // The last byte, unless it is 0x02, is handled as a pair end: b is forced to 1 and i moves
        // past it, so the final text includes that byte. A trailing 0x02 ends the name and the
        // pair gets an empty value.
        for(int i=0,n=bs.length;i<n;i++){
            b = bs[i];
            if(i==n-1&&b!=2){
                b = 1;
                i++;
            }
            if(b==1||b==2){
                s = new String(bs, lastIndex, i - lastIndex,"UTF-8");
                lastIndex = i+1;

                if(b==2){
                    if(name!=null){
                        throw new FastDfsException("illegal metadata bytes");
                    }
                    name = s;
                }else{
                    if(name==null){
                        throw new FastDfsException("illegal metadata bytes");
                    }
                    addMetadata(name,s);
                    name = null;
                }
            }
        }
        if(name!=null){
            addMetadata(name,"");
        }
    }

    /**
     * For example, ("a","1") and ("b","") give "a",0x02,"1",0x01,"b",0x02, and an empty list gives
     * an empty array. The IOException declared by write(byte[]) goes to
     * ExceptionUtils.wrapException, and null is returned only if that call returns.
     */
    public byte[] toBytes(){
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean first = true;
            for (KeyValue<String> metadata : this.metadatas) {
                if(first){
                    first = false;
                }else{
                    out.write(1);
                }
                out.write(metadata.getKey().getBytes("UTF-8"));
                out.write(2);
                out.write(metadata.getValue().getBytes("UTF-8"));
            }
            return out.toByteArray();
        }catch (IOException ex){
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }
}
