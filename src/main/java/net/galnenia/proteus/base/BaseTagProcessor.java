package net.galnenia.proteus.base;

/**
 * Processor for a plain tag that needs one only for its expressions, conditions or changes: it
 * writes the tag with its worked-out attributes and runs the body once.
 */
public class BaseTagProcessor extends TagProcessor {
}
