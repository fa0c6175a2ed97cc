package net.galnenia.thunwind.storage;

import net.galnenia.thunwind.PersistenceException;

/**
 * The file that holds the stored value of a column is missing from its store.
 */
public class FileNotFoundPersistenceException extends PersistenceException {
    private static final long serialVersionUID = -1938742315066352480L;

    /**
     * The message is "file not found:" followed directly by the path, with no space between them.
     */
    public FileNotFoundPersistenceException(String path, Throwable cause) {
        super("file not found:" + path, cause);
    }
}
