/*
 * Marks an Injector that handles one member of a bean.
 */
package net.galnenia.nest;

public interface InjectPoint extends Injector{

}
