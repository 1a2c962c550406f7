package com.welvaren.dmn.model;

/**
 * An input entry of a rule: the test applied to the input value, e.g. "&gt; 1000".
 */
public class UnaryTests extends Expression {
}
