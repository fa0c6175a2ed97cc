package net.galnenia.commons.file;

/**
 * Decides whether a path belongs to a group of file services in a UnionCommonFileService.
 */
public interface CommonFileCondition {

    /**
     * True if the path belongs to the group. Groups are tried in order and the first that accepts
     * wins.
     */
    boolean accept(String path);
}
