/*
 * Carries only a message string; its one constructor attaches no cause.
 */
package com.solveren.im;

/**
 * Checked exception of the SDK's operations.
 */
public class SEIMException extends Exception {

    public SEIMException(String message) {
        super(message);
    }
}
