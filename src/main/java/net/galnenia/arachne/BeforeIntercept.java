package net.galnenia.arachne;

/**
 * Implemented by a page object that wants to run code before its service method. A non-null
 * result is used as the method's result and the method is not called.
 */
public interface BeforeIntercept {

    /**
     * Returning null lets the service method run as usual.
     */
    Object before() throws Exception;

}
