package com.valdadex.util;

/**
 * Thrown by the lock and unlock calls; the message is the error name, one of the BayunError values.
 */
public class BayunException extends Exception {

    public BayunException(String errorName) {
        super(errorName);
    }
}
