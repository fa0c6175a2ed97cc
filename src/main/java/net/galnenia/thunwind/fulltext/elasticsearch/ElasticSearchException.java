package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * An error reply of the Elasticsearch server: the "status" of the reply (the HTTP status, e.g.
 * "404") and its "error".
 */
public class ElasticSearchException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String status;

    public ElasticSearchException(String status, String message) {
        // The message reads status:error, e.g. "404:some error"; getStatus gives the status alone.
        super(status + ":" + message);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
