package com.telvator.bfglib.bfgutils;

/**
 * Implemented by objects parsed from server JSON, to say whether the parsed values can be used.
 */
public interface JsonValidator {
    boolean jsonIsValid();
}
