package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * One hit of a search reply; only its document id is read.
 */
public class Hit {
    /**
     * Named _id so the bean property matches the reply's JSON key.
     */
    private String _id;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
