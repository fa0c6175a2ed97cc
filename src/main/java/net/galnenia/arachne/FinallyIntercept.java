package net.galnenia.arachne;

/**
 * Implemented by a page object that wants to run code after every request, failed or not.
 */
public interface FinallyIntercept {

    /**
     * Declares no checked exceptions, so failures here must be caught or be unchecked.
     */
    void finallyHandle();

}
