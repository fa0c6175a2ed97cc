/*
 * A FastDfsException subtype, so handlers for FastDfsException also catch it. Each constructor
 * forwards its arguments to the matching parent constructor.
 */
package net.galnenia.commons.file.fastdfs;

public class NonfatalFastDfsException extends FastDfsException {

    private static final long serialVersionUID = 5730537356527776708L;

    public NonfatalFastDfsException(){
        super();
    }

    public NonfatalFastDfsException(String message){
        super(message);
    }

    public NonfatalFastDfsException(String message,Throwable cause){
        super(message,cause);
    }

    public NonfatalFastDfsException(Throwable cause){
        super(cause);
    }
}
