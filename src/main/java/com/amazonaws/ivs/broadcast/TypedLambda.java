package com.amazonaws.ivs.broadcast;

/**
 * A callback that receives one value.
 */
public interface TypedLambda<T> {
    /**
     * The only abstract method, so Java and Kotlin lambdas can implement it.
     */
    void op(T value);
}
