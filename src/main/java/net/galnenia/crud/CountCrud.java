package net.galnenia.crud;

/**
 * A crud that can count its records without loading them all (served at path.count).
 */
public interface CountCrud {
    int loadCount() throws Exception;
}
