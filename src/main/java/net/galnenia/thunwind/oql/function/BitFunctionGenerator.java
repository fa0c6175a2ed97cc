package net.galnenia.thunwind.oql.function;

/**
 * A bitwise function of two whole numbers (bit_and, bit_or, bit_xor), written through the
 * dialect's native function.
 */
public class BitFunctionGenerator extends NumberFunctionGenerator {

    public BitFunctionGenerator(String name) {
        super(name, 2, Long.class);
    }
}
