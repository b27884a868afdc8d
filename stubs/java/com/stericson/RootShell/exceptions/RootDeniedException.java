package com.stericson.RootShell.exceptions;

/**
 * Stand-in for the RootShell library's "root access denied" exception.
 */
public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
