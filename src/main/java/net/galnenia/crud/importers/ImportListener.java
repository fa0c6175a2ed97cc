package net.galnenia.crud.importers;

/**
 * Follows an import: start once, then beforeImp and afterImp around each record (i counts from 0),
 * then finish once all records are imported.
 */
public interface ImportListener {
    void start(DataImporter importer) throws Exception;

    void beforeImp(DataRecord record, int i, DataImporter importer) throws Exception;

    void afterImp(DataRecord record, int i, DataImporter importer) throws Exception;

    /**
     * Not called when an import throws, because DataImporter.imp then stops.
     */
    void finish(DataImporter importer) throws Exception;
}
