package net.galnenia.crud.view;

/**
 * A view sent to the page as it is, beside the records that are loaded (see ViewQueryResult).
 */
public interface ClientCrudView {
}
