package net.galnenia.crud;

/**
 * Marks a crud whose records are aggregated stat values (built from Stat items) rather than
 * entities.
 */
public interface StatCrud {
}
