/*
 * Supplies full source for an extra method; ClassProxy skips null results.
 */
package net.galnenia.commons.aop.proxy;

public interface MethodGenerator {

    String generate(Class c);
}
