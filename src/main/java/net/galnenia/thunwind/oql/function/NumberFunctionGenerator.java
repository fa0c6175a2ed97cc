/*
 * Checks that every parameter is a number, converting text with tonumber, and gives a Double
 * result unless another type is passed in.
 */
package net.galnenia.thunwind.oql.function;

import java.util.Arrays;

/**
 * A function of numbers; the result is Double unless given.
 */
public class NumberFunctionGenerator extends BaseFunctionGenerator {

    public NumberFunctionGenerator(String name, int count) {
        this(name, count, count, Double.class);
    }

    public NumberFunctionGenerator(String name, int count, Class<?> resultType) {
        this(name, count, count, resultType);
    }

    public NumberFunctionGenerator(String name, int minCount, int maxCount, Class<?> resultType) {
        // numbers(maxCount) makes a number slot for every allowed parameter, so none is left
        // unchecked.
        super(name, minCount, maxCount, resultType, numbers(maxCount));
    }

    private static DataType[] numbers(int count) {
        DataType[] dataTypes = new DataType[count];
        Arrays.fill(dataTypes, DataType.number);
        return dataTypes;
    }
}
