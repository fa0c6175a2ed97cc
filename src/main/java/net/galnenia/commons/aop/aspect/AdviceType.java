package net.galnenia.commons.aop.aspect;

/**
 * The phase of a call in which an advice method runs.
 */
public enum AdviceType {
    /**
     * BEFORE runs ahead of the call; FINALLY runs whether it returned or threw.
     */
    BEFORE,
    AFTER,
    CATCH,
    FINALLY
}
