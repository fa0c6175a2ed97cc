package net.galnenia.arachne;

/**
 * Implemented by a page object that handles its own failures. A non-null return is processed as
 * the result in place of the error.
 */
public interface CatchIntercept {

    /**
     * Returning null does not replace the error.
     */
    Object catchHandle(Throwable ex);

}
