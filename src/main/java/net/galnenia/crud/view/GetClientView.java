package net.galnenia.crud.view;

/**
 * A view that sends the page another object as its view beside the records that are loaded.
 */
public interface GetClientView {

    /**
     * Read whenever records are loaded; the result goes to the page beside them.
     */
    ClientCrudView getCrudView() throws Exception;
}
