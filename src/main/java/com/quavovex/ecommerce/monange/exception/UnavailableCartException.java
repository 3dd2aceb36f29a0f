/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package com.quavovex.ecommerce.monange.exception;

public class UnavailableCartException extends Exception {
    public UnavailableCartException(String message) {
        super(message);
    }
}
