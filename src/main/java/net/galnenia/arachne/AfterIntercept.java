package net.galnenia.arachne;

/**
 * Implemented by a page object that wants to see its service method's result. A non-null return
 * replaces the result.
 */
public interface AfterIntercept {

    /**
     * To keep the result, return null or the result itself.
     */
    Object after(Object result) throws Exception;

}
