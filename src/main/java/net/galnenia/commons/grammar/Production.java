package net.galnenia.commons.grammar;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a static method as the production of the rule left -> rights; see
 * {@link GrammarParser#addProductRules(Class)}. A right symbol starting with "\0" is matched but
 * its value is not passed, so the method takes one parameter per other right symbol, in order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Production {
    /**
     * The rule's left symbol, as used in other rules' rights.
     */
    String left();

    /**
     * For example, {"expr", "\0+", "term"} needs a method of two parameters: the values of expr
     * and term.
     */
    String[] rights();
}
